/*
 * A cell that also holds child cells; compile and setReport run on the block's own cell first and
 * then on each child in order.
 */
package com.af.v4.system.common.expression.report.core;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class Block extends Cell {
    public final List<Cell> cells = new ArrayList<>();

    /**
     * Built this way, the block starts with no child cells.
     */
    public Block(int row, int column, int rowSpan, int columnSpan, String content) {
        super(row, column, rowSpan, columnSpan, content);
    }

    public Block(Element ele) {
        super(ele);
        // Reads only direct cell children, each as a plain Cell.
        for (Element obj : ele.elements("cell")) {
            cells.add(new Cell(obj));
        }
    }

    @Override
    public void compile() {
        super.compile();
        for (Cell cell : cells) {
            cell.compile();
        }
    }

    @Override
    public void setReport(Report report) {
        super.setReport(report);
        for (Cell cell : cells) {
            cell.setReport(report);
        }
    }
}
