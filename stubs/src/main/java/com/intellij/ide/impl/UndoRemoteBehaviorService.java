// Stand-in for the IDE platform: how undo behaves in remote development (an application service the plugin replaces).
package com.intellij.ide.impl;

import com.intellij.openapi.util.registry.Registry;

public class UndoRemoteBehaviorService {
  public boolean isSpeculativeUndoAvailable() { return false; }

  public static boolean debugExperimentalFrontendUndo() { return Registry.is("ide.undo.frontend.debug", false); }
}
