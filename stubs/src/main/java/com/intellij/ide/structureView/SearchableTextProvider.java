// Stand-in for the IDE platform: a structure node that gives the text speed search matches.
package com.intellij.ide.structureView;

public interface SearchableTextProvider {
  String getSearchableText();
}
