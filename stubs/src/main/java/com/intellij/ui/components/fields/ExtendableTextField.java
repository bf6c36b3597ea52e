// Stand-in for the IDE platform: a text field with extension icons; changing them fires the "JTextField.variant" property.
package com.intellij.ui.components.fields;

import java.util.ArrayList;
import java.util.List;
import javax.swing.JTextField;

public class ExtendableTextField extends JTextField implements ExtendableTextComponent {
  private final List<Extension> extensions = new ArrayList<>();

  public ExtendableTextField() { }

  public ExtendableTextField(String text) { super(text); }

  @Override
  public List<Extension> getExtensions() { return new ArrayList<>(extensions); }

  @Override
  public void addExtension(Extension extension) {
    extensions.add(extension);
    putClientProperty("JTextField.variant", null);
    putClientProperty("JTextField.variant", "extendable");
  }
}
