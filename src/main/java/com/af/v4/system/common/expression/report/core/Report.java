/*
 * Turns an XML report definition and a JSON object of variables into a table element serialized as
 * a string. The constructor reads the sql, cell and reportblock children of the root. render then
 * compiles every cell's expressions and attaches the report so they can read vars. It expands the
 * blocks into a flat list of positioned cells and lays that list out as table rows. Expanding
 * blocks write their current items into the same vars map, so evaluation order matters.
 */
package com.af.v4.system.common.expression.report.core;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class Report {
    public final List<Sql> sqls = new ArrayList<>();
    public final List<Cell> cells = new ArrayList<>();
    /**
     * Shared by every cell's expression; blocks add entries to it while expanding.
     */
    public Map<String, Object> vars = new HashMap<>();

    public Report(String source, JSONObject vars) {
        load(source);
        this.vars = vars.toMap();
    }

    /**
     * createCells shifts rows and replaces content of the loaded cells in place, so a second call
     * would start from those rewritten values.
     */
    public String render() {
        compile();
        for (Cell cell : cells) {
            cell.setReport(this);
        }
        List<Cell> result = createCells();
        Document doc = DocumentHelper.createDocument();
        Element table = layout(doc, result);
        return table.asXML();
    }

    private void load(String source) {
        SAXReader reader = new SAXReader();
        try {
            disableExternalEntities(reader);
            Document document = reader.read(new StringReader(source));
            Element root = document.getRootElement();
            for (Element obj : root.elements("sql")) {
                sqls.add(new Sql(obj));
            }
            for (Element obj : root.elements("cell")) {
                cells.add(new Cell(obj));
            }
            for (Element obj : root.elements("reportblock")) {
                cells.add(new ReportBlock(obj));
            }
        } catch (DocumentException | SAXException ex) {
            throw new RuntimeException(ex);
        }
    }

    // parsed XML may not pull in external entities or DTDs
    private static void disableExternalEntities(SAXReader reader) throws SAXException {
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }

    public void compile() {
        for (Cell cell : cells) {
            cell.compile();
        }
    }

    public List<Cell> createCells() {
        List<Cell> result = new ArrayList<>();
        cells.sort(Comparator.comparingInt(o -> o.row * 10000 + o.column));
        // Rows added so far by expanded report blocks. Each later block, and each later cell whose
        // isDown is not "false", is pushed down by this amount.
        int copyRow = 0;
        for (Cell cell : cells) {
            if (cell instanceof ReportBlock) {
                ReportBlock block = (ReportBlock) cell;
                block.setRow(copyRow);
                copyRow += block.createCell(result);
            } else {
                // Example: if a block above added 3 rows, a cell at row 5 moves to row 8.
                if (!"false".equals(cell.isDown)) {
                    cell.row += copyRow;
                }
                cell.content = cell.invoke().toString();
                result.add(cell);
            }
        }
        return result;
    }

    public Element layout(Document doc, List<Cell> cells) {
        Element eTable = doc.addElement("table");
        eTable.addAttribute("class", "tableprint");
        cells.sort(Comparator.comparingInt(o -> o.row * 10000 + o.column));
        int currentRow = -1;
        Element eTr = null;
        for (Cell cell : cells) {
            // A new tr starts whenever the row changes after sorting. Row numbers with no cells,
            // such as those covered by a row span, produce no tr.
            if (cell.row != currentRow) {
                eTr = eTable.addElement("tr");
                currentRow = cell.row;
            }
            assert eTr != null;
            Element eTd = eTr.addElement("td");
            if (cell.css != null && !cell.css.isEmpty()) {
                eTd.addAttribute("class", cell.css);
            }
            if (cell.width != null && !cell.width.isEmpty()) {
                eTd.addAttribute("width", cell.width);
            }
            if (cell.height != null && !cell.height.isEmpty()) {
                eTd.addAttribute("height", cell.height);
            }
            // Spans of 1 or less are left out.
            if (cell.columnSpan > 1) {
                eTd.addAttribute("colspan", "" + cell.columnSpan);
            }
            if (cell.rowSpan > 1) {
                eTd.addAttribute("rowspan", "" + cell.rowSpan);
            }
            // html cells must hold well-formed XML with a single root element, which is inserted
            // as markup; parse errors surface as RuntimeException. Other content is added as text.
            if (cell.type != null && cell.type.equals("html")) {
                SAXReader reader = new SAXReader();
                try {
                    disableExternalEntities(reader);
                    Document document = reader.read(new StringReader(cell.content));
                    Element root = document.getRootElement();
                    eTd.add(root);
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else {
                eTd.addText(cell.content);
            }
        }
        return eTable;
    }
}
