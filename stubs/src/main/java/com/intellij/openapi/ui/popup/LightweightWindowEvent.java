// Stand-in for the IDE platform: a popup or balloon being shown or closed, with whether it closed with OK.
package com.intellij.openapi.ui.popup;

public class LightweightWindowEvent {
  private final Object window;
  private final boolean ok;

  public LightweightWindowEvent(JBPopup popup) { this(popup, false); }

  public LightweightWindowEvent(JBPopup popup, boolean ok) {
    this.window = popup;
    this.ok = ok;
  }

  public LightweightWindowEvent(Balloon balloon) { this(balloon, false); }

  public LightweightWindowEvent(Balloon balloon, boolean ok) {
    this.window = balloon;
    this.ok = ok;
  }

  public boolean isOk() { return ok; }

  public JBPopup asPopup() { return window instanceof JBPopup ? (JBPopup)window : null; }

  public Balloon asBalloon() { return window instanceof Balloon ? (Balloon)window : null; }
}
