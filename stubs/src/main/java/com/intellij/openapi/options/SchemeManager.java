// Stand-in for the IDE platform: keeps the schemes of one kind (colour schemes, keymaps).
package com.intellij.openapi.options;

import java.util.List;

public interface SchemeManager<T> {
  List<T> getAllSchemes();
}
