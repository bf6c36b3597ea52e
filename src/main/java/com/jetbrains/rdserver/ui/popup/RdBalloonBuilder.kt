/*
 * Builds balloons for a client session by collecting options through fluent setters, each of which
 * stores a value and returns the builder itself. Almost every option is written into one
 * RdBalloonSettings object created from the content component. The click listener and the
 * disposable anchor are held on the builder instead, and are applied only when createBalloon runs.
 * Setters may be called in any order before createBalloon. Each balloon created from the same
 * builder receives the same settings instance.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonBuilder
import com.intellij.openapi.util.Disposer
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings
import java.awt.Color
import java.awt.Insets
import java.awt.event.ActionListener
import javax.swing.JComponent

internal class RdBalloonBuilder(private val session: ClientAppSession, content: JComponent) : BalloonBuilder {
  /**
   * Created once per builder from the content, and mutated in place by the setters.
   */
  private val mySettings = RdBalloonSettings(content)
  /**
   * Optional parent for the created balloon; while it stays null, createBalloon registers nothing
   * with Disposer, and the caller owns the balloon's disposal.
   */
  private var myAnchor: Disposable? = null
  /**
   * Kept outside the settings and handed to the balloon in createBalloon; may be null.
   */
  private var myClickListener: ActionListener? = null

  override fun setBorderColor(color: Color): BalloonBuilder {
    mySettings.myBorderColor = color
    return this
  }

  override fun setBorderInsets(insets: Insets?): BalloonBuilder {
    mySettings.myBorderInsets = insets
    return this
  }

  override fun setFillColor(color: Color): BalloonBuilder {
    mySettings.myFillColor = color
    return this
  }

  override fun setHideOnClickOutside(hide: Boolean): BalloonBuilder {
    mySettings.hideOnMouseOutside = hide
    return this
  }

  override fun setHideOnKeyOutside(hide: Boolean): BalloonBuilder {
    mySettings.hideOnKeyOutside = hide
    return this
  }

  override fun setShowCallout(show: Boolean): BalloonBuilder {
    mySettings.showCallout = show
    return this
  }

  override fun setCloseButtonEnabled(enabled: Boolean): BalloonBuilder {
    mySettings.isCloseButtonEnabled = enabled
    return this
  }

  override fun setFadeoutTime(fadeoutTime: Long): BalloonBuilder {
    mySettings.fadeoutTime = fadeoutTime
    return this
  }

  override fun setAnimationCycle(time: Int): BalloonBuilder {
    mySettings.setAnimationCycle(time)
    return this
  }

  override fun setHideOnFrameResize(hide: Boolean): BalloonBuilder {
    mySettings.hideOnFrameResize = hide
    return this
  }

  override fun setHideOnLinkClick(hide: Boolean): BalloonBuilder {
    mySettings.hideOnLinkClick = hide
    return this
  }

  /**
   * Splits its arguments: the listener stays on the builder, while closeOnClick goes into the
   * settings, so the flag is stored even when the listener is null.
   */
  override fun setClickHandler(listener: ActionListener?, closeOnClick: Boolean): BalloonBuilder {
    myClickListener = listener
    mySettings.isCloseOnClick = closeOnClick
    return this
  }

  override fun setCalloutShift(length: Int): BalloonBuilder {
    mySettings.calloutShift = length
    return this
  }

  override fun setPositionChangeXShift(positionChangeXShift: Int): BalloonBuilder {
    mySettings.setPositionChangeXShift(positionChangeXShift)
    return this
  }

  override fun setPositionChangeYShift(positionChangeYShift: Int): BalloonBuilder {
    mySettings.setPositionChangeYShift(positionChangeYShift)
    return this
  }

  override fun setHideOnAction(hideOnAction: Boolean): BalloonBuilder {
    mySettings.isHideOnAction = hideOnAction
    return this
  }

  override fun setDialogMode(dialogMode: Boolean): BalloonBuilder {
    mySettings.setDialogMode(dialogMode)
    return this
  }

  override fun setTitle(title: String?): BalloonBuilder {
    mySettings.title = title
    return this
  }

  override fun setContentInsets(insets: Insets?): BalloonBuilder {
    return this
  }

  override fun setShadow(shadow: Boolean): BalloonBuilder {
    mySettings.setShadow(shadow)
    return this
  }

  override fun setSmallVariant(smallVariant: Boolean): BalloonBuilder {
    mySettings.setSmallVariant(smallVariant)
    return this
  }

  override fun setLayer(layer: Balloon.Layer?): BalloonBuilder {
    mySettings.setLayer(layer)
    return this
  }

  override fun setBlockClicksThroughBalloon(block: Boolean): BalloonBuilder {
    mySettings.setBlockClicks(block)
    return this
  }

  override fun setRequestFocus(requestFocus: Boolean): BalloonBuilder {
    mySettings.setRequestFocus(requestFocus)
    return this
  }

  override fun setHideOnCloseClick(hideOnCloseClick: Boolean): BalloonBuilder {
    mySettings.setHideOnCloseClick(hideOnCloseClick)
    return this
  }

  /**
   * A later call replaces an earlier anchor, so only the last anchor set before createBalloon is
   * used.
   */
  override fun setDisposable(anchor: Disposable): BalloonBuilder {
    myAnchor = anchor
    return this
  }

  /**
   * The balloon gets the listener before it is registered with the anchor; once registered,
   * disposing the anchor also disposes the balloon through Disposer's parent-child tree.
   */
  override fun createBalloon(): Balloon {
    val balloon = RdBalloon(session, mySettings)
    balloon.setOnClickListener(myClickListener)
    myAnchor?.let { Disposer.register(it, balloon) }
    return balloon
  }
}
