// Stand-in for the IDE platform: a search field (a text field in a panel).
package com.intellij.ui;

import java.awt.BorderLayout;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

public class SearchTextField extends JPanel {
  private final JTextField textField = new JTextField();

  public SearchTextField() {
    super(new BorderLayout());
    add(textField, BorderLayout.CENTER);
  }

  public JTextField getTextEditor() { return textField; }

  public String getText() { return textField.getText(); }

  public void setText(String text) { textField.setText(text); }

  public void addDocumentListener(DocumentListener listener) { textField.getDocument().addDocumentListener(listener); }
}
