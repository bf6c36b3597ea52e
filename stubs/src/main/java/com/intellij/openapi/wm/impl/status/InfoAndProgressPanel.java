// Stand-in for the IDE platform: the progress part of the status bar; here only its client property key.
package com.intellij.openapi.wm.impl.status;

import com.intellij.openapi.util.Key;

public final class InfoAndProgressPanel {
  /** Marks balloon content that the progress panel shows inline instead of as a balloon. */
  public static final Key<Object> FAKE_BALLOON = Key.create("FAKE_BALLOON");
}
