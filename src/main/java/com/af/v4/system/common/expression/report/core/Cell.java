/*
 * Holds one report cell: its grid position and spans, display attributes, and an expression in
 * content that compile parses and invoke evaluates against the report's shared variables.
 */
package com.af.v4.system.common.expression.report.core;

import com.af.v4.system.common.expression.core.Delegate;
import com.af.v4.system.common.expression.core.Program;

import org.dom4j.Element;

public class Cell {
    public int row, column;
    public int rowSpan, columnSpan;
    /**
     * These defaults apply to cells built from coordinates. An isDown of "false" keeps a top-level
     * cell from being pushed down by expanded blocks above it.
     */
    public String css = "", width = "", height = "", isDown = "true";
    public String content;
    public String type = "";
    public Delegate delegate;
    public Report report;

    public Cell(int row, int column, int rowSpan, int columnSpan, String content) {
        this.row = row;
        this.column = column;
        this.rowSpan = rowSpan;
        this.columnSpan = columnSpan;
        this.content = content;
    }

    /**
     * Row, column and both spans must be integer attributes or parseInt throws. Any missing text
     * attribute becomes null and replaces its default.
     */
    public Cell(Element ele) {
        row = Integer.parseInt(ele.attributeValue("row"));
        column = Integer.parseInt(ele.attributeValue("column"));
        rowSpan = Integer.parseInt(ele.attributeValue("rowspan"));
        columnSpan = Integer.parseInt(ele.attributeValue("columnspan"));
        content = ele.attributeValue("content");
        css = ele.attributeValue("css");
        width = ele.attributeValue("width");
        height = ele.attributeValue("height");
        type = ele.attributeValue("type");
        isDown = ele.attributeValue("isDown");
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public void compile() {
        // Blank content leaves delegate null, and invoke then yields an empty string.
        if (content == null || content.trim().isEmpty()) {
            return;
        }
        Program prog = new Program(content);
        delegate = prog.parse();
    }

    public Object invoke() {
        if (delegate == null) {
            return "";
        }
        // setReport must run first, because the variables come from the report.
        return delegate.invoke(report.vars);
    }

    @Override
    public Cell clone() {
        // Copies only non-empty text attributes, so null ones fall back to the defaults. The
        // compiled delegate and the report are shared.
        Cell result = new Cell(row, column, rowSpan, columnSpan, content);
        if (width != null && !width.isEmpty()) {
            result.width = width;
        }
        if (height != null && !height.isEmpty()) {
            result.height = height;
        }
        if (css != null && !css.isEmpty()) {
            result.css = css;
        }
        if (type != null && !type.isEmpty()) {
            result.type = type;
        }
        if (isDown != null && !isDown.isEmpty()) {
            result.isDown = isDown;
        }
        if (delegate != null) {
            result.delegate = delegate;
        }
        if (report != null) {
            result.report = report;
        }
        return result;
    }

    @Override
    public String toString() {
        return row + ":" + column;
    }
}
