/*
 * Tests Report rendering: one case renders the example files to an exact HTML table, and the other
 * checks that a head block whose content is not an array makes render fail.
 */
package com.af.v4.system.common.expression.report.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ReportTest {
    /**
     * Minimal placement attributes shared by every element in the hand-built XML.
     */
    private static final String PLACE = " row=\"0\" column=\"0\" rowspan=\"1\" columnspan=\"1\"";

    // example/report.xml: a cross table whose month cells are type="html" inside a head block,
    // and whose corner cell 'Product' is the report block's own cell
    @Test
    void rendersCrossTable() throws Exception {
        // Paths are relative to the working directory, so the test must run from the project root
        // where the example folder lives.
        String xml = Files.readString(Path.of("example/report.xml"));
        JSONObject vars = new JSONObject(Files.readString(Path.of("example/vars.json")));
        assertEquals("<table class=\"tableprint\">"
                + "<tr><td class=\"title\" colspan=\"4\">Sales</td></tr>"
                + "<tr><td>Product</td><td><b>Jan</b></td><td><b>Feb</b></td><td><b>Mar</b></td></tr>"
                + "<tr><td>Tea</td><td>10</td><td>12</td><td>9</td></tr>"
                + "<tr><td>Coffee</td><td>7</td><td>8</td><td>11</td></tr>"
                + "<tr><td colspan=\"4\">Total: 57</td></tr></table>", new Report(xml, vars).render());
    }

    @Test
    void headBlockMustGiveArray() {
        // The inner head block's content is title, which names the string Sales in the variables,
        // not an array; the test expects render to fail with a message starting 必须返回JSONArray.
        String xml = "<report><reportblock" + PLACE + "><headblock" + PLACE + "><headblock" + PLACE
                + " content=\"title\" name=\"t\"/></headblock><leftblock" + PLACE + "/><bodyblock" + PLACE
                + "/></reportblock></report>";
        Report report = new Report(xml, new JSONObject("{\"title\": \"Sales\"}"));
        assertTrue(assertThrows(RuntimeException.class, report::render).getMessage().startsWith("必须返回JSONArray"));
    }
}
