// Stand-in for the IDE platform: the registered tooltip link handlers, chosen by link prefix.
package com.intellij.codeInsight.hint;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;

public final class TooltipLinkHandlerEP {
  private static final ExtensionPointName<TooltipLinkHandler> EP_NAME = new ExtensionPointName<>("com.intellij.codeInsight.linkHandler", TooltipLinkHandler.class);

  private TooltipLinkHandlerEP() { }

  public static boolean handleLink(String ref, Editor editor) {
    for (TooltipLinkHandler handler : EP_NAME.getExtensionList()) {
      if (ref.startsWith(handler.getPrefix())) return handler.handleLink(ref.substring(handler.getPrefix().length()), editor);
    }
    return false;
  }
}
