// Stand-in for the IDE platform: one found usage, a range inside an element of a file.
package com.intellij.usageView;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class UsageInfo {
  /**
   * Holds the element itself; the platform keeps a smart pointer instead.
   */
  private final PsiElement element;
  private final TextRange rangeInElement;

  /** The range is given in the element's text: startOffset 0 is the element's start. */
  public UsageInfo(PsiElement element, int startOffset, int endOffset) {
    this.element = element;
    this.rangeInElement = new TextRange(startOffset, endOffset);
  }

  public PsiElement getElement() { return element; }

  public PsiFile getFile() { return element.getContainingFile(); }

  public VirtualFile getVirtualFile() {
    PsiFile file = getFile();
    return file == null ? null : file.getVirtualFile();
  }

  public TextRange getRangeInElement() { return rangeInElement; }

  /** The usage's range in the file. */
  public TextRange getSegment() {
    TextRange elementRange = element.getTextRange();
    int start = elementRange == null ? 0 : elementRange.getStartOffset();
    return new TextRange(rangeInElement.getStartOffset() + start, rangeInElement.getEndOffset() + start);
  }

  public int getNavigationOffset() { return getSegment().getStartOffset(); }

  public boolean isValid() { return element.isValid(); }
}
