// Stand-in for the IDE platform: shows a usage info as a usage: its line, with the found text in bold after the line number.
package com.intellij.usages;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.usageView.UsageInfo;
import com.intellij.usages.rules.PsiElementUsage;

import javax.swing.Icon;
import java.awt.Font;

/**
 * Builds the usage's line once, on first ask, as plain chunks around a bold found range, refreshed
 * only by updateCachedPresentation; without a document, or when the range passes the text's end,
 * it shows the element's whole text. The platform adapter colours chunks by syntax highlighting,
 * which this stub does not.
 */
public class UsageInfo2UsageAdapter implements PsiElementUsage, UsagePresentation {
  private final UsageInfo usageInfo;
  private volatile TextChunk[] cachedText;
  private volatile int line;

  public UsageInfo2UsageAdapter(UsageInfo usageInfo) {
    this.usageInfo = usageInfo;
  }

  public UsageInfo getUsageInfo() { return usageInfo; }

  @Override
  public PsiElement getElement() { return usageInfo.getElement(); }

  private Document document() {
    VirtualFile file = usageInfo.getVirtualFile();
    return file == null ? null : FileDocumentManager.getInstance().getDocument(file);
  }

  /** Reads the usage's line again from the document. */
  public void updateCachedPresentation() {
    Document document = document();
    TextRange range = usageInfo.getSegment();
    if (document == null || range.getEndOffset() > document.getTextLength()) {
      cachedText = new TextChunk[]{new TextChunk(new TextAttributes(), usageInfo.getElement().getText())};
      return;
    }
    line = document.getLineNumber(range.getStartOffset());
    int lineStart = document.getLineStartOffset(line);
    int lineEnd = Math.max(document.getLineEndOffset(line), Math.min(range.getEndOffset(), document.getTextLength()));
    CharSequence text = document.getCharsSequence();
    cachedText = new TextChunk[]{
      new TextChunk(new TextAttributes(), String.valueOf(line + 1)),
      new TextChunk(new TextAttributes(), text.subSequence(lineStart, range.getStartOffset()).toString()),
      new TextChunk(new TextAttributes(null, null, Font.BOLD), text.subSequence(range.getStartOffset(), range.getEndOffset()).toString()),
      new TextChunk(new TextAttributes(), text.subSequence(range.getEndOffset(), lineEnd).toString()),
    };
  }

  @Override
  public TextChunk[] getText() {
    if (cachedText == null) updateCachedPresentation();
    return cachedText;
  }

  /** Zero-based. */
  public int getLine() {
    if (cachedText == null) updateCachedPresentation();
    return line;
  }

  public TextRange getNavigationRange() { return usageInfo.getSegment(); }

  @Override
  public Icon getIcon() { return null; }

  @Override
  public UsagePresentation getPresentation() { return this; }

  @Override
  public boolean isValid() { return usageInfo.isValid(); }

  @Override
  public void navigate(boolean requestFocus) {
    VirtualFile file = usageInfo.getVirtualFile();
    if (file != null) new OpenFileDescriptor(usageInfo.getElement().getProject(), file, usageInfo.getNavigationOffset()).navigate(requestFocus);
  }

  @Override
  public String toString() { return getPlainText(); }
}
