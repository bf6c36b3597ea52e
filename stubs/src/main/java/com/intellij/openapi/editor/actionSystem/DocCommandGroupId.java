// Stand-in for the IDE platform: the group id that keeps commands on a document from merging for undo.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.editor.Document;

public final class DocCommandGroupId {
  private DocCommandGroupId() { }

  /** A fresh id each time, so the command merges with no other. */
  public static DocCommandGroupId noneGroupId(Document document) { return new DocCommandGroupId(); }
}
