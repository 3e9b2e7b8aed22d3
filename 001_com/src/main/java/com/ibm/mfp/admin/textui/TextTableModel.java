/*
 * Keeps the rows of a text table as string arrays in insertion order and takes the column count
 * and headers from a shared TableColumnModel. A row shorter than the column count is allowed:
 * getValueAt returns null for each missing cell.
 */
package com.ibm.mfp.admin.textui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/**
 * The rows of a text table, with its columns.
 */
public class TextTableModel extends AbstractTableModel {

  private static final long serialVersionUID = 1L;

  private final TableColumnModel columns;
  private final List<String[]> rows = new ArrayList<String[]>();

  public TextTableModel(TableColumnModel columns) {
    this.columns = columns;
  }

  public TableColumnModel getColumns() {
    return columns;
  }

  /**
   * The array itself is stored, so later changes to it show in the table. The insert event names
   * the one new index, size - 1.
   */
  public void addRow(String[] row) {
    rows.add(row);
    fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
  }

  @Override
  public int getRowCount() {
    return rows.size();
  }

  @Override
  public int getColumnCount() {
    return columns.getColumnCount();
  }

  @Override
  public String getColumnName(int column) {
    return String.valueOf(columns.getColumn(column).getHeaderValue());
  }

  @Override
  public Object getValueAt(int row, int column) {
    String[] cells = rows.get(row);
    return column < cells.length ? cells[column] : null;
  }
}
