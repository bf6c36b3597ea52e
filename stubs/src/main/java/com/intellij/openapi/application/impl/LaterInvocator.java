// Stand-in for the IDE platform: the stack of modal entities (dialogs and the like) that are open.
package com.intellij.openapi.application.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LaterInvocator {
  private static final List<Object> modalEntities = new CopyOnWriteArrayList<>();

  private LaterInvocator() { }

  public static void enterModal(Object modalEntity) { modalEntities.add(modalEntity); }

  public static void leaveModal(Object modalEntity) { modalEntities.remove(modalEntity); }

  /** From the first opened to the topmost. */
  public static Object[] getCurrentModalEntities() { return modalEntities.toArray(); }

  public static boolean isInModalContext() { return !modalEntities.isEmpty(); }
}
