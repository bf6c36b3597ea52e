// Stand-in for the IDE platform: the focus manager's implementation, here only its request log.
package com.intellij.openapi.wm.impl;

import com.intellij.openapi.diagnostic.Logger;

public final class FocusManagerImpl {
  public static final Logger FOCUS_REQUESTS_LOG = Logger.getInstance("#jb.focus.requests");
}
