/*
 * Reads the report XML from the file named by the first argument and a JSON object of variables
 * from the second, then prints the rendered report.
 */
import com.af.v4.system.common.expression.report.core.Report;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

public class RenderReport {
    public static void main(String[] args) throws Exception {
        String xml = Files.readString(Path.of(args[0]));
        JSONObject vars = new JSONObject(Files.readString(Path.of(args[1])));
        System.out.println(new Report(xml, vars).render());
    }
}
