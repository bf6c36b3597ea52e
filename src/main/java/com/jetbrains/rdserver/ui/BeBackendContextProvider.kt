/*
 * Decides where a backend-triggered popup should appear on the frontend. getPointContext uses a
 * mouse-position context for client points and otherwise asks registered extension providers in
 * turn. The position helpers turn a point inside an owner component into a pair of anchors, one on
 * the owner and one on the popup. They use edge heuristics when the owner has no usable size and
 * axis-by-axis anchor matching otherwise, giving UNDEFINED anchors when nothing fits.
 */
package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.ide.model.uiautomation.BePosition
import com.jetbrains.ide.model.uiautomation.UIElementId
import com.jetbrains.rd.ide.model.BeComponentAnchor
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionMousePositionContext
import com.jetbrains.rd.ide.model.BePopupRelativePoint
import com.jetbrains.rd.ui.util.Anchor
import com.jetbrains.rdserver.actions.ClientPoint
import java.awt.Dimension
import kotlin.math.abs

/**
 * Provides backend context for positioning Be popups on the frontend.
 */
interface BeBackendContextProvider {
  /**
   * Returns the popup position context, or null if this provider can't provide it.
   *
   * @param point point which triggered the popup
   * @param desiredSize popup size
   * @param relativePosition position relative to point
   */
  fun tryGetContext(
    session: ClientAppSession,
    point: RelativePoint,
    desiredSize: Dimension?,
    relativePosition: BePosition,
  ): BePopupPositionContext?

  companion object {

    fun getPointContext(
      session: ClientAppSession,
      point: RelativePoint,
      desiredSize: Dimension? = null,
      relativePosition: BePosition = BePosition.TOP,
    ): BePopupPositionContext? {

      // Points that came from the client are answered with a mouse-position context before any
      // provider is asked.
      if (point.originalPoint is ClientPoint) {
        return BePopupPositionMousePositionContext()
      }

      // Providers are tried in extension order and the first non-null context wins; null means no
      // provider handled the point.
      return EP.extensions.firstNotNullOfOrNull { provider ->
        provider.tryGetContext(session, point, desiredSize, relativePosition)
      }
    }

    private val EP = ExtensionPointName<BeBackendContextProvider>("com.intellij.rdserver.beContextProvider")

    fun getPositionFromRelativePoint(ownerId: String, point: RelativePoint, contentDesiredSize: Dimension?): BePopupRelativePoint {

      // The original component's size decides the strategy: a zero or negative width or height
      // uses edge heuristics, otherwise anchors are matched against the owner's size.
      val origin = point.originalComponent
      val x = point.originalPoint.x
      val y= point.originalPoint.y

      // this is a bit of desperate case, when we do not have an owner or owner is not visible.
      val (componentAnchor, popupAnchor) = if (origin.size.width <= 0 || origin.size.height <= 0) {
        getPositionFromNonExistingOrNonVisibleOwner(x, y, contentDesiredSize)
      }
      else {
        getPositionFromExistingVisibleOwner(x, y, origin.size, contentDesiredSize)
      }
      return BePopupRelativePoint(
        UIElementId(ownerId),
        componentAnchor,
        popupAnchor
      )
    }

    fun getPositionFromNonExistingOrNonVisibleOwner(
      x: Int, y: Int, contentDesiredSize: Dimension?,
    ): Pair<BeComponentAnchor, BeComponentAnchor> {
      val frameEdgeDetectZone = 10
      var origin: BeComponentAnchor = BeComponentAnchor.UNDEFINED
      var frame: BeComponentAnchor = BeComponentAnchor.UNDEFINED

      // Trace: x=3, y=-2 gives TOP_LEFT/TOP_LEFT; x=3, y=-15 gives BOTTOM_LEFT/TOP_LEFT; x=300
      // with a popup width of 295 gives BOTTOM_RIGHT/TOP_RIGHT because 300-295 is under 10; x=3,
      // y=20 leaves both UNDEFINED.
      if (abs(x) < frameEdgeDetectZone) {
        if (abs(y) < frameEdgeDetectZone) {
          origin = BeComponentAnchor.TOP_LEFT
          frame = BeComponentAnchor.TOP_LEFT
        }
        else if (y < frameEdgeDetectZone) {
          origin = BeComponentAnchor.BOTTOM_LEFT
          frame = BeComponentAnchor.TOP_LEFT
        }
      }
      else if (x - (contentDesiredSize?.width ?: 0) < frameEdgeDetectZone) {
        origin = BeComponentAnchor.BOTTOM_RIGHT
        frame = BeComponentAnchor.TOP_RIGHT
      }

      return Pair(origin, frame)
    }

    fun getPositionFromExistingVisibleOwner(
      x: Int, y: Int, ownerDesiredSize: Dimension, contentDesiredSize: Dimension?,
    ): Pair<BeComponentAnchor, BeComponentAnchor> {
      // A missing content size becomes 0x0, so the popup is matched as if it had no extent.
      val popupDesiredSize =
        contentDesiredSize ?: Dimension()

      return getPosition(
        x,
        y,
        ownerDesiredSize,
        popupDesiredSize
      ) ?: Pair(BeComponentAnchor.UNDEFINED, BeComponentAnchor.UNDEFINED)
    }

    private fun getPosition(
      x: Int,
      y: Int,
      ownerSize: Dimension,
      popupSize: Dimension,
    ): Pair<BeComponentAnchor, BeComponentAnchor>? {
      // Each axis must find a match; if either fails, the whole position is null and the caller
      // falls back to UNDEFINED anchors.
      val xAnchors = findAnchors(x, ownerSize.width, popupSize.width) ?: return null
      val (xOwnerAnchor, xPopupAnchor) = xAnchors

      val yAnchors = findAnchors(y, ownerSize.height, popupSize.height) ?: return null
      val (yOwnerAnchor, yPopupAnchor) = yAnchors

      val origin: BeComponentAnchor = com.jetbrains.rd.ui.util.Anchor.toPosition(xOwnerAnchor, yOwnerAnchor)
      val frame: BeComponentAnchor = com.jetbrains.rd.ui.util.Anchor.toPosition(xPopupAnchor, yPopupAnchor)

      return Pair(origin, frame)
    }

    // Finds the first pair of owner and popup anchors whose coordinates lie within [tolerance] of each other.
    private fun findAnchors(popupOffset: Int, ownerSide: Int, popupSide: Int, tolerance: Int = 10): Pair<com.jetbrains.rd.ui.util.Anchor, com.jetbrains.rd.ui.util.Anchor>? {
      // Owner anchors form the outer loop, so among several fitting pairs the earliest owner
      // anchor in entries order wins, then the earliest popup anchor.
      for (ownerAnchor in com.jetbrains.rd.ui.util.Anchor.entries) {
        for (popupAnchor in com.jetbrains.rd.ui.util.Anchor.entries) {
          val totalOwnerSide = ownerSide * ownerAnchor.value
          val totalPopupSide = popupSide * popupAnchor.value + popupOffset
          // A pair fits when the owner's anchor coordinate and the popup's anchor coordinate,
          // shifted by the offset, differ by less than the tolerance, which is 10 by default.
          if (abs(totalOwnerSide - totalPopupSide) < tolerance) {
            return Pair(ownerAnchor, popupAnchor)
          }
        }
      }

      return null
    }
  }
}
