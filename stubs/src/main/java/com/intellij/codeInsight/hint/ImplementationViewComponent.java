// Stand-in for the IDE platform: the Quick Definition popup's content: a chooser when there are several definitions, the chosen one's name and its text.
package com.intellij.codeInsight.hint;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import java.awt.BorderLayout;
import java.util.List;

/**
 * Unlike the platform's Quick Definition view, which shows the chosen definition in a read-only
 * editor viewer, this stub puts the element's raw text into a plain, uneditable text area, and the
 * combo box holds only file names.
 */
public class ImplementationViewComponent extends JPanel {
  private final List<? extends PsiElement> elements;
  private final JComboBox<String> fileChooserComboBox = new JComboBox<>();
  private final JLabel singleEntryPanel = new JLabel();
  private final JTextArea viewingPanel = new JTextArea();

  public ImplementationViewComponent(List<? extends PsiElement> elements, int index) {
    super(new BorderLayout());
    this.elements = elements;
    for (PsiElement element : elements) fileChooserComboBox.addItem(title(element));
    fileChooserComboBox.setVisible(elements.size() > 1);
    singleEntryPanel.setVisible(elements.size() == 1);
    viewingPanel.setEditable(false);
    fileChooserComboBox.addActionListener(e -> show(fileChooserComboBox.getSelectedIndex()));
    JPanel top = new JPanel(new BorderLayout());
    top.add(singleEntryPanel, BorderLayout.NORTH);
    top.add(fileChooserComboBox, BorderLayout.SOUTH);
    add(top, BorderLayout.NORTH);
    add(viewingPanel, BorderLayout.CENTER);
    if (!elements.isEmpty()) fileChooserComboBox.setSelectedIndex(Math.max(0, Math.min(index, elements.size() - 1)));
  }

  private static String title(PsiElement element) {
    PsiFile file = element.getContainingFile();
    return file == null ? String.valueOf(element) : file.getName();
  }

  private void show(int index) {
    if (index < 0 || index >= elements.size()) return;
    singleEntryPanel.setText(title(elements.get(index)));
    String text = elements.get(index).getText();
    viewingPanel.setText(text == null ? "" : text);
  }

  public JComboBox<String> getFileChooserComboBox() { return fileChooserComboBox; }

  public JComponent getSingleEntryPanel() { return singleEntryPanel; }

  public JComponent getViewingPanel() { return viewingPanel; }
}
