// Stand-in for the IDE platform: extensions that turn on the split (frontend/backend) debugger.
package com.intellij.xdebugger;

import com.intellij.openapi.extensions.ExtensionPointName;

public interface XDebuggerSplitModeEnabler {
  ExtensionPointName<XDebuggerSplitModeEnabler> EP_NAME =
    new ExtensionPointName<>("com.intellij.xdebugger.splitDebuggerModeEnabler", XDebuggerSplitModeEnabler.class);

  boolean useSplitDebuggerMode();
}
