// Stand-in for the IDE platform: where to show a popup: an owner, and a point on the screen or anchors on the owner and the popup.
package com.intellij.openapi.ui.popup;

import com.intellij.ui.awt.AnchoredPoint;
import java.awt.Component;

public final class PopupShowOptionsBuilder {
  /** The options built. */
  public static final class Options {
    private final Component owner;
    private final int screenX;
    private final int screenY;
    private final AnchoredPoint.Anchor ownerAnchor;
    private final AnchoredPoint.Anchor popupAnchor;

    Options(Component owner, int screenX, int screenY, AnchoredPoint.Anchor ownerAnchor, AnchoredPoint.Anchor popupAnchor) {
      this.owner = owner;
      this.screenX = screenX;
      this.screenY = screenY;
      this.ownerAnchor = ownerAnchor;
      this.popupAnchor = popupAnchor;
    }

    public Component getOwner() { return owner; }

    public int getScreenX() { return screenX; }

    public int getScreenY() { return screenY; }

    /** The anchor on the owner the popup is placed at, or null when placed at the screen point. */
    public AnchoredPoint.Anchor getOwnerAnchor() { return ownerAnchor; }

    public AnchoredPoint.Anchor getPopupAnchor() { return popupAnchor; }
  }

  private Component owner;
  private int screenX;
  private int screenY;
  private AnchoredPoint.Anchor ownerAnchor;
  private AnchoredPoint.Anchor popupAnchor = AnchoredPoint.Anchor.TOP_LEFT;

  public PopupShowOptionsBuilder withOwner(Component owner) {
    this.owner = owner;
    return this;
  }

  public PopupShowOptionsBuilder withScreenXY(int x, int y) {
    screenX = x;
    screenY = y;
    return this;
  }

  public PopupShowOptionsBuilder withOwnerAnchor(AnchoredPoint.Anchor anchor) {
    ownerAnchor = anchor;
    return this;
  }

  public PopupShowOptionsBuilder withPopupAnchor(AnchoredPoint.Anchor anchor) {
    popupAnchor = anchor;
    return this;
  }

  public Options build() { return new Options(owner, screenX, screenY, ownerAnchor, popupAnchor); }
}
