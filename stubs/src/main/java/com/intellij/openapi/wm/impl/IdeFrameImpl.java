// Stand-in for the IDE platform: the Swing frame of a project; it cannot be created on a headless host, so none is active.
package com.intellij.openapi.wm.impl;

import javax.swing.JFrame;

public class IdeFrameImpl extends JFrame {
  public static IdeFrameImpl getActiveFrame() { return null; }
}
