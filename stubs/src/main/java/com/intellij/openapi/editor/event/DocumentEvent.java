// Stand-in for the IDE platform: one change of a document (offset, old and new fragment).
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Document;
import java.util.EventObject;

public class DocumentEvent extends EventObject {
  private final int offset;
  private final CharSequence oldFragment;
  private final CharSequence newFragment;
  private final long oldTimeStamp;

  public DocumentEvent(Document document, int offset, CharSequence oldFragment, CharSequence newFragment, long oldTimeStamp) {
    super(document);
    this.offset = offset;
    this.oldFragment = oldFragment;
    this.newFragment = newFragment;
    this.oldTimeStamp = oldTimeStamp;
  }

  public Document getDocument() { return (Document)getSource(); }

  public int getOffset() { return offset; }

  public int getOldLength() { return oldFragment.length(); }

  public int getNewLength() { return newFragment.length(); }

  public CharSequence getOldFragment() { return oldFragment; }

  public CharSequence getNewFragment() { return newFragment; }

  public long getOldTimeStamp() { return oldTimeStamp; }
}
