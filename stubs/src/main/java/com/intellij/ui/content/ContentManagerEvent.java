// Stand-in for the IDE platform: what happened to which tab of a content manager.
package com.intellij.ui.content;

import java.util.EventObject;

public class ContentManagerEvent extends EventObject {
  public enum ContentOperation { add, remove, undefined }

  private final Content content;
  private final int index;
  private final ContentOperation operation;
  private boolean consumed;

  public ContentManagerEvent(Object source, Content content, int index, ContentOperation operation) {
    super(source);
    this.content = content;
    this.index = index;
    this.operation = operation;
  }

  public Content getContent() { return content; }

  public int getIndex() { return index; }

  public ContentOperation getOperation() { return operation; }

  public boolean isConsumed() { return consumed; }

  public void consume() { consumed = true; }
}
