// Stand-in for the IDE platform: gives the mnemonic of each value of a popup step.
package com.intellij.openapi.ui.popup;

public interface MnemonicNavigationFilter<T> {
  String getMnemonicString(T value);
}
