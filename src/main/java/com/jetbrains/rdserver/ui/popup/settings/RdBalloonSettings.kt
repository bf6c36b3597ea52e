/*
 * Collects a balloon's settings on the host and packs them into the protocol's BeBalloonSettings
 * for the client. Public properties are assigned directly, while the private fields below can be
 * set only through their setter methods and are read only by toBeModel. Colors go through toModel,
 * insets become a BeMargin, and the layer shrinks to a flag for the top layer.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.openapi.ui.popup.Balloon
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.rd.ide.model.BeBalloonSettings
import com.jetbrains.rd.platform.colors.toModel
import java.awt.Color
import java.awt.Insets
import javax.swing.JComponent

/** What a balloon builder was told, for the client to show the balloon with. */
class RdBalloonSettings(val content: JComponent) {
  var title: String? = null
  var myBorderColor: Color? = null
  var myBorderInsets: Insets? = null
  var myFillColor: Color? = null
  var hideOnMouseOutside: Boolean = true
  var hideOnKeyOutside: Boolean = false
  var showCallout: Boolean = true
  var isCloseButtonEnabled: Boolean = false
  var fadeoutTime: Long = -1
  var hideOnFrameResize: Boolean = true
  var hideOnLinkClick: Boolean = false
  var isCloseOnClick: Boolean = true
  var calloutShift: Int = 0
  var isHideOnAction: Boolean = true
  /**
   * These fields have no getters, so toBeModel is the only way their values leave this object.
   */
  private var animationCycle = 500
  private var positionChangeXShift = 0
  private var positionChangeYShift = 0
  private var dialogMode = false
  private var shadow = false
  private var smallVariant = false
  private var layer: Balloon.Layer? = null
  private var blockClicks = false
  private var requestFocus = false
  private var hideOnCloseClick = true

  fun setAnimationCycle(time: Int) { animationCycle = time }

  fun setPositionChangeXShift(shift: Int) { positionChangeXShift = shift }

  fun setPositionChangeYShift(shift: Int) { positionChangeYShift = shift }

  fun setDialogMode(dialogMode: Boolean) { this.dialogMode = dialogMode }

  fun setShadow(shadow: Boolean) { this.shadow = shadow }

  fun setSmallVariant(smallVariant: Boolean) { this.smallVariant = smallVariant }

  fun setLayer(layer: Balloon.Layer?) { this.layer = layer }

  fun setBlockClicks(block: Boolean) { blockClicks = block }

  fun setRequestFocus(requestFocus: Boolean) { this.requestFocus = requestFocus }

  fun setHideOnCloseClick(hide: Boolean) { hideOnCloseClick = hide }

  /**
   * The arguments are positional, so their order must follow the BeBalloonSettings constructor;
   * the hide flags are passed in a different order from the one they are declared in. Null colors
   * and insets stay null, and a null layer or any layer but top gives false. Insets take top,
   * left, bottom, right while BeMargin takes left, top, right, bottom, so Insets(1, 2, 3, 4)
   * becomes BeMargin(2, 1, 4, 3).
   */
  fun toBeModel(): BeBalloonSettings = BeBalloonSettings(
    title, myBorderColor?.toModel(), myBorderInsets?.let { BeMargin(it.left, it.top, it.right, it.bottom) }, myFillColor?.toModel(),
    hideOnMouseOutside, hideOnKeyOutside, hideOnFrameResize, hideOnLinkClick, isHideOnAction, hideOnCloseClick, isCloseOnClick,
    isCloseButtonEnabled, showCallout, calloutShift, positionChangeXShift, positionChangeYShift, fadeoutTime, animationCycle,
    dialogMode, shadow, smallVariant, layer == Balloon.Layer.top, blockClicks, requestFocus,
  )
}
