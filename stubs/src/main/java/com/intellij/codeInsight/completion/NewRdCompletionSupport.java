// Stand-in for the IDE platform: whether completion runs on the client (the newer way) rather than being mirrored from the host.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.Lookup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.registry.Registry;

@Service(Service.Level.APP)
public final class NewRdCompletionSupport {
  public static NewRdCompletionSupport getInstance() { return ApplicationManager.getApplication().getService(NewRdCompletionSupport.class); }

  public static boolean isFrontendRdCompletionOn(Editor editor) { return Registry.is("remdev.completion.on.frontend", false); }

  /** A lookup shown the newer way, in an editor with client-side completion. */
  public boolean isNewFrontendLookup(Lookup lookup) { return isFrontendRdCompletionOn(lookup.getEditor()); }
}
