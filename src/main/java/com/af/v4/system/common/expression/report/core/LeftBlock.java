/*
 * Expands a left-side template downward, mirroring the header expansion with rows in place of
 * columns. A nested left block without content is cloned once; one with content is cloned per item
 * of the JSONArray it returns, with the item stored under the block's name first. Clones and plain
 * cells are shifted down by a running row offset, and plain cells are evaluated. The optional head
 * cell's row span grows by the rows added, which is also what createCell returns.
 */
package com.af.v4.system.common.expression.report.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.dom4j.Element;
import org.json.JSONArray;

public class LeftBlock extends Block {
    /**
     * Label cell read from a head child element; createCell extends its row span.
     */
    public Cell headCell;
    public Object data;
    public String name;

    public LeftBlock(int row, int column, int rowSpan, int columnSpan, String content) {
        super(row, column, rowSpan, columnSpan, content);
    }


    public LeftBlock(Element ele) {
        super(ele);
        for (Element obj : ele.elements("leftblock")) {
            cells.add(new LeftBlock(obj));
        }
        name = ele.attributeValue("name");
        Element eHead = ele.element("head");
        if (eHead != null) {
            headCell = new Cell(eHead);
        }
    }

    /**
     * Moves every descendant and the head cell down. Nested left blocks move as cells here and
     * their children through the recursion.
     */
    public void setRow(int row) {
        for (Cell cell : cells) {
            cell.row += row;
            if (cell instanceof LeftBlock) {
                ((LeftBlock) cell).setRow(row);
            }
        }
        if (headCell != null) {
            headCell.row += row;
        }
    }

    @Override
    public void compile() {
        super.compile();
        if (headCell != null) {
            headCell.compile();
        }
    }

    @Override
    public void setReport(Report report) {
        super.setReport(report);
        if (headCell != null) {
            headCell.setReport(report);
        }
    }

    public int createCell(List<Cell> result) {
        // Orders by row, then column, while columns stay under 10000.
        this.cells.sort(Comparator.comparingInt(o -> o.row * 10000 + o.column));
        int copyRow = 0;
        for (Cell cell : this.cells) {
            if (cell instanceof LeftBlock) {
                LeftBlock block = (LeftBlock) cell;
                if (block.content == null || block.content.trim().isEmpty()) {
                    LeftBlock newBlock = block.clone();
                    newBlock.setRow(copyRow);
                    List<Cell> cells = new ArrayList<>();
                    copyRow += newBlock.createCell(cells);
                    result.addAll(cells);
                } else {
                    int i = 0;
                    Object v = block.invoke();
                    if (v instanceof JSONArray) {
                        JSONArray data = (JSONArray) v;
                        for (Object item : data) {
                            LeftBlock newBlock = block.clone();
                            // Example: rowSpan 1 and three items with no nested growth put clones
                            // at row offsets 0, 1 and 2, leaving copyRow at 2.
                            if (i != 0) {
                                copyRow += block.rowSpan;
                            }
                            newBlock.setRow(copyRow);
                            List<Cell> cells = new ArrayList<>();
                            newBlock.data = item;
                            report.vars.put(newBlock.name, item);
                            // The clone's own row growth is added, so the next item starts below
                            // it.
                            copyRow += newBlock.createCell(cells);
                            result.addAll(cells);
                            i++;
                        }
                    } else {
                        // A non-array result aborts rendering and reports the template's row,
                        // column and content.
                        throw new RuntimeException("必须返回JSONArray，行：" + block.row + ", 列：" + block.column + ", 内容：" + block.content);
                    }
                }
            } else {
                cell.row += copyRow;
                cell.content = cell.invoke().toString();
                result.add(cell);
            }
        }
        if (headCell != null) {
            headCell.rowSpan += copyRow;
            headCell.content = headCell.invoke().toString();
            result.add(headCell);
        }
        return copyRow;
    }

    @Override
    public LeftBlock clone() {
        LeftBlock result = new LeftBlock(row, column, rowSpan, columnSpan, content);
        if (delegate != null) {
            result.delegate = delegate;
        }
        if (report != null) {
            result.report = report;
        }
        for (Cell cell : cells) {
            result.cells.add(cell.clone());
        }
        if (headCell != null) {
            result.headCell = headCell.clone();
        }
        if (name != null) {
            result.name = name;
        }
        return result;
    }
}
