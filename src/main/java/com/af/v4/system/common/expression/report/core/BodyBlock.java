/*
 * Expands a body template into concrete cells along two axes, repeating each nested body block
 * once per value its head and left expressions return. Each clone is placed at running row and
 * column offsets. Before a clone expands, its item is written into the report's shared variables
 * under the block's head or left name, so the clone's cells and nested blocks can read it. Plain
 * child cells are shifted by the current offsets and their content replaced by the evaluated
 * result. The returned Ret gives the rows and columns added beyond the template.
 */
package com.af.v4.system.common.expression.report.core;

import com.af.v4.system.common.expression.core.Delegate;
import com.af.v4.system.common.expression.core.Program;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.dom4j.Element;
import org.json.JSONArray;

public class BodyBlock extends Block {
    public final String headExpression;
    public final String leftExpression;
    /**
     * Parsed by compile; a null delegate means the nested block does not repeat along that axis.
     */
    public Delegate headDelegate;
    public Delegate leftDelegate;
    public String leftName, headName;
    /**
     * Items assigned to this clone by its parent; getHeadArray and getLeftArray expose them as the
     * head and left variables.
     */
    public Object head, left;

    public BodyBlock(int row, int column, int rowSpan, int columnSpan, String headExpression, String leftExpression) {
        super(row, column, rowSpan, columnSpan, null);
        this.headExpression = headExpression;
        this.leftExpression = leftExpression;
    }

    public BodyBlock(Element ele) {
        super(ele);
        headExpression = ele.attributeValue("headexpression");
        leftExpression = ele.attributeValue("leftexpression");
        leftName = ele.attributeValue("leftname");
        headName = ele.attributeValue("headname");
        for (Element obj : ele.elements("bodyblock")) {
            cells.add(new BodyBlock(obj));
        }
    }

    /**
     * Shifts every descendant. Nested body blocks move both as cells of this block and, through
     * the recursion, with their own children. The block's own position is left for its parent to
     * shift.
     */
    public void setRowColumn(int row, int column) {
        for (Cell cell : cells) {
            cell.row += row;
            cell.column += column;
            if (cell instanceof BodyBlock) {
                ((BodyBlock) cell).setRowColumn(row, column);
            }
        }
    }

    @Override
    public void compile() {
        super.compile();
        // A blank or missing expression leaves the delegate null, which selects one of the simpler
        // branches in createCell.
        if (headExpression != null && !headExpression.trim().isEmpty()) {
            Program prog = new Program(headExpression);
            headDelegate = prog.parse();
        }
        if (leftExpression != null && !leftExpression.trim().isEmpty()) {
            Program prog = new Program(leftExpression);
            leftDelegate = prog.parse();
        }
    }

    /**
     * Needs at least one child cell, because the first is read as the starting reference before
     * the loop.
     */
    public Ret createCell(List<Cell> result) {
        // Orders by row, then column, while columns stay below 10000: row 2 column 3 gives 20003
        // and sorts before row 3 column 0 at 30000.
        this.cells.sort(Comparator.comparingInt(o -> o.row * 10000 + o.column));
        int copyRow = 0;
        int copyColumn = 0;
        int oldCopyRow = 0;
        Cell oldCell = this.cells.get(0);
        for (Cell cell : this.cells) {
            // a cell not to the right of the previous one starts a new row of blocks
            if (cell.column <= oldCell.column) {
                copyColumn = 0;
                // Records where this row of blocks starts vertically, so every block in it gets
                // the same row offset.
                oldCopyRow = copyRow;
            } else {
                // Later blocks in the row start from the row's starting offset, so only the last
                // block's row growth carries on to the next row.
                copyRow = oldCopyRow;
            }
            oldCell = cell;
            if (cell instanceof BodyBlock) {
                BodyBlock block = (BodyBlock) cell;
                // Builds a grid with left items as rows and head items as columns. Example with
                // rowSpan 1, columnSpan 2, two left items, three head items and no nested growth:
                // clones land at (0,0), (0,2), (0,4), (1,0), (1,2), (1,4). copyRow ends at 1 and
                // copyColumn at 4.
                if (block.headDelegate != null && block.leftDelegate != null) {
                    int i = 0, j;
                    JSONArray headData = getHeadArray(block);
                    JSONArray leftData = getLeftArray(block);
                    for (Object leftItem : leftData) {
                        if (i != 0) {
                            copyRow += block.rowSpan;
                        }
                        j = 0;
                        // Keeps the row growth of the latest head clone only; it is added once the
                        // whole row of head items is placed.
                        int cellCopyRow = 0;
                        copyColumn = 0;
                        for (Object headItem : headData) {
                            BodyBlock newBlock = block.clone();
                            if (j != 0) {
                                copyColumn += block.columnSpan;
                            }
                            newBlock.setRowColumn(copyRow, copyColumn);
                            List<Cell> cells = new ArrayList<>();
                            newBlock.head = headItem;
                            newBlock.left = leftItem;
                            // The variables are shared through the report, so they are set right
                            // before the recursive call for the clone's cells to see this item.
                            report.vars.put(newBlock.headName, headItem);
                            report.vars.put(newBlock.leftName, leftItem);
                            Ret ret = newBlock.createCell(cells);
                            cellCopyRow = ret.copyRow;
                            copyColumn += ret.copyColumn;
                            result.addAll(cells);
                            j++;
                        }
                        copyRow += cellCopyRow;
                        i++;
                    }
                } else if (block.headDelegate != null) {
                    int i = 0;
                    JSONArray headData = (JSONArray) block.headDelegate.invoke(block.report.vars);
                    int cellCopyRow = 0;
                    for (Object headItem : headData) {
                        if (i != 0) {
                            copyColumn += block.columnSpan;
                        }
                        BodyBlock newBlock = block.clone();
                        newBlock.setRowColumn(copyRow, copyColumn);
                        List<Cell> cells = new ArrayList<>();
                        newBlock.head = headItem;
                        report.vars.put(newBlock.headName, headItem);
                        Ret ret = newBlock.createCell(cells);
                        cellCopyRow = ret.copyRow;
                        copyColumn += ret.copyColumn;
                        result.addAll(cells);
                        i++;
                    }
                    copyRow += cellCopyRow;
                } else if (block.leftDelegate != null) {
                    int i = 0;
                    // Left only: clones stack downward, and each clone's own row growth is added
                    // before the next one is placed. The result must likewise be a JSONArray.
                    JSONArray leftData = (JSONArray) block.leftDelegate.invoke(block.report.vars);
                    for (Object leftItem : leftData) {
                        if (i != 0) {
                            copyRow += block.rowSpan;
                        }
                        BodyBlock newBlock = block.clone();
                        newBlock.setRowColumn(copyRow, copyColumn);
                        List<Cell> cells = new ArrayList<>();
                        newBlock.left = leftItem;
                        report.vars.put(newBlock.leftName, leftItem);
                        Ret ret = newBlock.createCell(cells);
                        copyRow += ret.copyRow;
                        copyColumn += ret.copyColumn;
                        result.addAll(cells);
                        i++;
                    }
                } else {
                    // No expressions: the nested block is cloned once and expanded at the current
                    // offsets.
                    BodyBlock newBlock = block.clone();
                    newBlock.setRowColumn(copyRow, copyColumn);
                    List<Cell> cells = new ArrayList<>();
                    Ret ret = newBlock.createCell(cells);
                    copyRow += ret.copyRow;
                    copyColumn += ret.copyColumn;
                    result.addAll(cells);
                }
            } else {
                // Plain cells are moved and evaluated on this block's own list, so a second call
                // on the same block would shift them again.
                cell.row += copyRow;
                cell.column += copyColumn;
                cell.content = cell.invoke().toString();
                result.add(cell);
            }
        }
        return new Ret(copyRow, copyColumn);
    }

    private JSONArray getHeadArray(BodyBlock block) {
        // Publishes this block's own items, so a nested block's expression can depend on the
        // enclosing head and left items.
        block.report.vars.put("head", head);
        block.report.vars.put("left", left);
        Object headObject = block.headDelegate.invoke(block.report.vars);
        if (headObject instanceof JSONArray) {
            return (JSONArray) headObject;
        }
        // A non-array result is wrapped in a one-element array, so the nested block is placed once
        // for it.
        JSONArray result = new JSONArray();
        result.put(headObject);
        return result;
    }

    private JSONArray getLeftArray(BodyBlock block) {
        block.report.vars.put("head", head);
        block.report.vars.put("left", left);
        Object leftObject = block.leftDelegate.invoke(block.report.vars);
        if (leftObject instanceof JSONArray) {
            return (JSONArray) leftObject;
        }
        JSONArray result = new JSONArray();
        result.put(leftObject);
        return result;
    }

    @Override
    public BodyBlock clone() {
        // Shares the compiled delegates and report but clones the child cells, so offsets applied
        // to the copy leave the template alone. The head and left items are not copied.
        BodyBlock result = new BodyBlock(row, column, rowSpan, columnSpan, headExpression, leftExpression);
        if (report != null) {
            result.report = report;
        }
        for (Cell cell : cells) {
            result.cells.add(cell.clone());
        }
        if (headDelegate != null) {
            result.headDelegate = headDelegate;
        }
        if (leftDelegate != null) {
            result.leftDelegate = leftDelegate;
        }
        if (headName != null) {
            result.headName = headName;
        }
        if (leftName != null) {
            result.leftName = leftName;
        }
        return result;
    }
}
