/*
 * Expands a header template sideways. Each nested header block is cloned once when it has no
 * content, or once per item of the JSONArray its content expression returns. Before the clone
 * recurses, the item is stored in the report variables under the block's name. Clones and plain
 * cells are shifted right by a running column offset, plain cells are evaluated, and the optional
 * head cell is widened over every added column. createCell returns how many columns were added
 * beyond the template.
 */
package com.af.v4.system.common.expression.report.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.dom4j.Element;
import org.json.JSONArray;

public class HeadBlock extends Block {
    /**
     * Title cell read from a head child element. It moves with the block and is widened in
     * createCell.
     */
    public Cell headCell;
    public String name;
    public Object data;

    public HeadBlock(int row, int column, int rowSpan, int columnSpan, String content) {
        super(row, column, rowSpan, columnSpan, content);
    }


    public HeadBlock(Element ele) {
        super(ele);
        for (Element obj : ele.elements("headblock")) {
            cells.add(new HeadBlock(obj));
        }
        name = ele.attributeValue("name");
        Element eHead = ele.element("head");
        if (eHead != null) {
            headCell = new Cell(eHead);
        }
    }

    /**
     * Shifts every descendant and the head cell. Nested header blocks move as cells here and their
     * children through the recursion.
     */
    public void setColumn(int column) {
        for (Cell cell : cells) {
            cell.column += column;
            if (cell instanceof HeadBlock) {
                ((HeadBlock) cell).setColumn(column);
            }
        }
        if (headCell != null) {
            headCell.column += column;
        }
    }

    public void setRow(int row) {
        for (Cell cell : cells) {
            cell.row += row;
            if (cell instanceof HeadBlock) {
                ((HeadBlock) cell).setRow(row);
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
        this.cells.sort(Comparator.comparingInt(o -> o.row * 10000 + o.column));
        int copyColumn = 0;
        for (Cell cell : this.cells) {
            if (cell instanceof HeadBlock) {
                HeadBlock block = (HeadBlock) cell;
                // No content marks a static group: one clone at the current offset, whose own
                // growth adds to that offset.
                if (block.content == null || block.content.trim().isEmpty()) {
                    HeadBlock newBlock = block.clone();
                    newBlock.setColumn(copyColumn);
                    List<Cell> cells = new ArrayList<>();
                    copyColumn += newBlock.createCell(cells);
                    result.addAll(cells);
                } else {
                    int i = 0;
                    Object v = block.invoke();
                    if (v instanceof JSONArray) {
                        JSONArray data = (JSONArray) v;
                        for (Object item : data) {
                            HeadBlock newBlock = block.clone();
                            // Example: columnSpan 2 and three items with no nested growth put
                            // clones at offsets 0, 2 and 4, leaving copyColumn at 4.
                            if (i != 0) {
                                copyColumn += block.columnSpan;
                            }
                            newBlock.setColumn(copyColumn);
                            List<Cell> cells = new ArrayList<>();
                            newBlock.data = item;
                            // Set before recursing, so the clone's cells can refer to the item by
                            // the block's name.
                            report.vars.put(newBlock.name, item);
                            copyColumn += newBlock.createCell(cells);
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
                cell.column += copyColumn;
                cell.content = cell.invoke().toString();
                result.add(cell);
            }
        }
        if (headCell != null) {
            // Grows the head cell's span by the added columns, so it sits over all expanded
            // children.
            headCell.columnSpan += copyColumn;
            headCell.content = headCell.invoke().toString();
            result.add(headCell);
        }
        return copyColumn;
    }

    @Override
    public HeadBlock clone() {
        HeadBlock result = new HeadBlock(row, column, rowSpan, columnSpan, content);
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
