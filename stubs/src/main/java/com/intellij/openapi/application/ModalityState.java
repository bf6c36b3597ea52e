// Stand-in for the IDE platform: the modality in which EDT work may run; this host has no modal loops.
package com.intellij.openapi.application;

public final class ModalityState {
  private static final ModalityState ANY = new ModalityState("ANY");
  private static final ModalityState NON_MODAL = new ModalityState("NON_MODAL");
  private final String name;

  private ModalityState(String name) { this.name = name; }

  public static ModalityState any() { return ANY; }

  public static ModalityState nonModal() { return NON_MODAL; }

  public static ModalityState defaultModalityState() { return NON_MODAL; }

  public static ModalityState current() { return NON_MODAL; }

  /**
   * Always non-modal in this stub; the platform derives it from the component's window.
   */
  public static ModalityState stateForComponent(java.awt.Component component) { return NON_MODAL; }

  @Override
  public String toString() { return name; }
}
