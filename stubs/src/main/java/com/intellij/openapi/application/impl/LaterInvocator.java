// Stand-in for the IDE platform: the modal dialogs open on the event dispatch thread; this host runs no modal loops.
package com.intellij.openapi.application.impl;

import com.intellij.openapi.application.ModalityState;

public final class LaterInvocator {
  private LaterInvocator() { }

  public static boolean isInModalContext() { return ModalityState.current() != ModalityState.nonModal(); }
}
