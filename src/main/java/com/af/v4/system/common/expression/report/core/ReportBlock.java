/*
 * Groups one header, one left-side and one body template into a single report section. createCell
 * expands them in that order, then adds evaluated copies of the section's own plain cells and
 * returns the rows the section grew by.
 */
package com.af.v4.system.common.expression.report.core;

import java.util.List;

import org.dom4j.Element;

public class ReportBlock extends Block {
    public final HeadBlock headBlock;
    public final LeftBlock leftBlock;
    public final BodyBlock bodyBlock;

    public ReportBlock(int row, int column, int rowSpan, int columnSpan, HeadBlock headBlock, LeftBlock leftBlock, BodyBlock bodyBlock) {
        super(row, column, rowSpan, columnSpan, "");
        this.headBlock = headBlock;
        this.leftBlock = leftBlock;
        this.bodyBlock = bodyBlock;
    }

    public ReportBlock(Element ele) {
        super(ele);
        Element eHead = ele.element("headblock");
        // Each part is built from the first child element of that name.
        headBlock = new HeadBlock(eHead);
        Element eLeft = ele.element("leftblock");
        leftBlock = new LeftBlock(eLeft);
        Element eBody = ele.element("bodyblock");
        bodyBlock = new BodyBlock(eBody);
    }

    /**
     * Moves the section down by the rows added above it; the body is shifted by rows only.
     */
    public void setRow(int row) {
        for (Cell cell : cells) {
            cell.row += row;
        }
        if (headBlock != null) {
            headBlock.setRow(row);
        }
        if (leftBlock != null) {
            leftBlock.setRow(row);
        }
        if (bodyBlock != null) {
            bodyBlock.setRowColumn(row, 0);
        }
    }

    @Override
    public void compile() {
        super.compile();
        if (headBlock != null) {
            headBlock.compile();
        }
        if (leftBlock != null) {
            leftBlock.compile();
        }
        if (bodyBlock != null) {
            bodyBlock.compile();
        }
    }

    @Override
    public void setReport(Report report) {
        super.setReport(report);
        if (headBlock != null) {
            headBlock.setReport(report);
        }
        if (leftBlock != null) {
            leftBlock.setReport(report);
        }
        if (bodyBlock != null) {
            bodyBlock.setReport(report);
        }
    }

    public int createCell(List<Cell> result) {
        // The header's added columns are discarded. Only the left side's and the body's added rows
        // are summed into the return value.
        headBlock.createCell(result);
        int copyRow = leftBlock.createCell(result);
        Ret ret = bodyBlock.createCell(result);
        for (Cell cell : cells) {
            // Nested blocks among the section's own cells are skipped. Plain cells are cloned, so
            // the template keeps its original content.
            if (!(cell instanceof Block)) {
                Cell newCell = cell.clone();
                newCell.content = newCell.invoke().toString();
                result.add(newCell);
            }
        }
        return copyRow + ret.copyRow;
    }
}
