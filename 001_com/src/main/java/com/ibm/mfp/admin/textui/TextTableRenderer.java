package com.ibm.mfp.admin.textui;

import java.io.PrintStream;

/**
 * Prints a text table: a header line, a line of dashes, and one line per row, with the columns
 * separated by two spaces. A column is as wide as its minimum width, its header and its widest
 * cell; a missing cell is printed empty.
 */
public class TextTableRenderer {

  public void print(TextTableModel table, PrintStream out) {
    int columnCount = table.getColumnCount();
    int[] widths = new int[columnCount];
    for (int c = 0; c < columnCount; c++) {
      widths[c] = Math.max(table.getColumns().getColumn(c).getMinWidth(), table.getColumnName(c).length());
      for (int r = 0; r < table.getRowCount(); r++)
        widths[c] = Math.max(widths[c], cell(table, r, c).length());
    }
    String[] header = new String[columnCount];
    String[] dashes = new String[columnCount];
    for (int c = 0; c < columnCount; c++) {
      header[c] = table.getColumnName(c);
      dashes[c] = "-".repeat(widths[c]);
    }
    printLine(header, widths, out);
    printLine(dashes, widths, out);
    for (int r = 0; r < table.getRowCount(); r++) {
      String[] line = new String[columnCount];
      for (int c = 0; c < columnCount; c++)
        line[c] = cell(table, r, c);
      printLine(line, widths, out);
    }
    out.flush();
  }

  private static String cell(TextTableModel table, int row, int column) {
    Object value = table.getValueAt(row, column);
    return value != null ? value.toString() : "";
  }

  private static void printLine(String[] cells, int[] widths, PrintStream out) {
    StringBuilder line = new StringBuilder();
    for (int c = 0; c < cells.length; c++) {
      if (c > 0)
        line.append("  ");
      line.append(cells[c]);
      if (c < cells.length - 1)
        line.append(" ".repeat(widths[c] - cells[c].length()));
    }
    out.println(line);
  }
}
