// Stand-in for the IDE platform: the combo box that edits a table cell: its options and the value chosen.
package com.intellij.ui.components.editors;

import javax.swing.JComponent;

public class JBComboBoxTableCellEditorComponent extends JComponent {
  private Object[] options = new Object[0];
  private Object value;
  private com.intellij.util.Function<Object, String> toString = String::valueOf;

  /** How an option is shown. */
  public com.intellij.util.Function<Object, String> getToString() { return toString; }

  public void setToString(com.intellij.util.Function<Object, String> toString) { this.toString = toString; }

  public Object[] getOptions() { return options.clone(); }

  public void setOptions(Object... options) { this.options = options.clone(); }

  public Object getEditorValue() { return value; }

  public void setDefaultValue(Object value) { this.value = value; }
}
