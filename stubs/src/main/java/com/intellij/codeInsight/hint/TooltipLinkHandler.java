// Stand-in for the IDE platform: handles clicks on links with one prefix in editor tooltips.
package com.intellij.codeInsight.hint;

import com.intellij.openapi.editor.Editor;

public abstract class TooltipLinkHandler {
  /** The start of the links this handler takes, such as "#inspection/". */
  public abstract String getPrefix();

  /** Handles the link without its prefix; true if handled. */
  public abstract boolean handleLink(String refSuffix, Editor editor);
}
