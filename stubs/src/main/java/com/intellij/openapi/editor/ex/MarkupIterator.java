// Stand-in for the IDE platform: walks highlighters in order of their start offsets.
package com.intellij.openapi.editor.ex;

import java.util.Iterator;

public interface MarkupIterator<T> extends Iterator<T> {
  T peek();

  void dispose();
}
