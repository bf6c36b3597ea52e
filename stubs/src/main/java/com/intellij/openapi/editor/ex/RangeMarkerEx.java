// Stand-in for the IDE platform: a range marker with a unique id.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.RangeMarker;

public interface RangeMarkerEx extends RangeMarker {
  long getId();
}
