// Stand-in for the IDE platform: marks on components, editors and inlays telling how remote development transfers them to a client.
package com.intellij.ui;

import com.intellij.openapi.client.ClientAppSession;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.util.Key;
import java.awt.Component;
import javax.swing.JComponent;

public final class RemoteTransferUIManager {
  private static final String FORCE_DIRECT_TRANSFER = "RemoteTransferUIManager.forceDirectTransfer";
  private static final String FORBID_BE_CONTROLIZATION = "RemoteTransferUIManager.forbidBeControlizationInLux";
  private static final String WELL_BE_CONTROLIZABLE = "RemoteTransferUIManager.wellBeControlizable";
  private static final String PAINTED_QUICKLY = "RemoteTransferUIManager.paintedQuickly";
  private static final Key<Boolean> EDITOR_FORBID_BE_CONTROLIZATION = Key.create(FORBID_BE_CONTROLIZATION);
  private static final Key<Boolean> FOCUS_WHEN_SHOWN = Key.create("RemoteTransferUIManager.focusWhenShown");

  private RemoteTransferUIManager() { }

  public static void forceDirectTransfer(JComponent component) { component.putClientProperty(FORCE_DIRECT_TRANSFER, true); }

  /** Whether the component is sent to clients as a picture (direct transfer) rather than converted. */
  public static boolean isForceDirectTransfer(ClientAppSession session, JComponent component) {
    return Boolean.TRUE.equals(component.getClientProperty(FORCE_DIRECT_TRANSFER));
  }

  public static void forbidBeControlizationInLux(JComponent component) { component.putClientProperty(FORBID_BE_CONTROLIZATION, true); }

  public static void forbidBeControlizationInLux(Editor editor) { editor.putUserData(EDITOR_FORBID_BE_CONTROLIZATION, true); }

  public static boolean isBeControlizationForbiddenInLux(JComponent component) {
    return Boolean.TRUE.equals(component.getClientProperty(FORBID_BE_CONTROLIZATION));
  }

  public static boolean isBeControlizationForbiddenInLux(Editor editor) { return Boolean.TRUE.equals(editor.getUserData(EDITOR_FORBID_BE_CONTROLIZATION)); }

  public static void setWellBeControlizable(JComponent component) { component.putClientProperty(WELL_BE_CONTROLIZABLE, true); }

  public static boolean isWellBeControlizable(JComponent component) { return Boolean.TRUE.equals(component.getClientProperty(WELL_BE_CONTROLIZABLE)); }

  public static void setPaintedQuickly(JComponent component) { component.putClientProperty(PAINTED_QUICKLY, true); }

  public static boolean isPaintedQuickly(Component component) {
    return component instanceof JComponent c && Boolean.TRUE.equals(c.getClientProperty(PAINTED_QUICKLY));
  }

  public static void setFocusWhenShown(Inlay<?> inlay, boolean focus) { inlay.putUserData(FOCUS_WHEN_SHOWN, focus); }

  public static boolean isFocusWhenShown(Inlay<?> inlay) { return Boolean.TRUE.equals(inlay.getUserData(FOCUS_WHEN_SHOWN)); }
}
