// Stand-in for the IDE platform: a structure node that gives a shorter text for narrow places.
package com.intellij.ide.structureView;

public interface ShortTextProvider {
  String getShortText();
}
