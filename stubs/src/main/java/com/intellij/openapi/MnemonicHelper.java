// Stand-in for the IDE platform: turns "&" mnemonic marks in button and label texts of a component tree into Swing mnemonics.
package com.intellij.openapi;

import java.awt.Component;
import java.awt.Container;
import javax.swing.AbstractButton;
import javax.swing.JLabel;

/**
 * Processes the tree once and installs no container listener, unlike the platform helper, which
 * also handles components added later.
 */
public final class MnemonicHelper {
  private MnemonicHelper() { }

  public static void init(Component root) {
    if (root instanceof AbstractButton button) {
      String text = button.getText();
      int index = mnemonicIndex(text);
      if (index >= 0) {
        button.setText(text.substring(0, index) + text.substring(index + 1));
        button.setMnemonic(text.charAt(index + 1));
        button.setDisplayedMnemonicIndex(index);
      }
    }
    else if (root instanceof JLabel label) {
      String text = label.getText();
      int index = mnemonicIndex(text);
      if (index >= 0) {
        label.setText(text.substring(0, index) + text.substring(index + 1));
        label.setDisplayedMnemonic(text.charAt(index + 1));
        label.setDisplayedMnemonicIndex(index);
      }
    }
    if (root instanceof Container container) {
      for (Component child : container.getComponents()) init(child);
    }
  }

  private static int mnemonicIndex(String text) {
    if (text == null) return -1;
    int index = text.indexOf('&');
    return index >= 0 && index + 1 < text.length() && text.charAt(index + 1) != '&' ? index : -1;
  }
}
