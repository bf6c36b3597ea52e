// Stand-in for the IDE platform: a range of offsets.
package com.intellij.openapi.util;

public interface Segment {
  int getStartOffset();

  int getEndOffset();
}
