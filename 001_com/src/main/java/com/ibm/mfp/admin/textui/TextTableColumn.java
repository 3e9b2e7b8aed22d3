package com.ibm.mfp.admin.textui;

import javax.swing.table.TableColumn;

/**
 * A column of a text table: its header and the minimum width of its contents.
 */
public class TextTableColumn extends TableColumn {

  private static final long serialVersionUID = 1L;

  public TextTableColumn(String header, int minWidth) {
    setHeaderValue(header);
    setMinWidth(minWidth);
  }
}
