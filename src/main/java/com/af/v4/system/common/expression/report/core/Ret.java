/*
 * Rows and columns a body block added beyond its template, returned by createCell.
 */
package com.af.v4.system.common.expression.report.core;

public class Ret {
    public final int copyRow, copyColumn;

    Ret(int copyRow, int copyColumn) {
        this.copyRow = copyRow;
        this.copyColumn = copyColumn;
    }
}
