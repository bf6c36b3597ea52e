// Stand-in for the protocol library's IDE integration: the drawing state of a lux graphics, compared to send only what changed.
package com.jetbrains.rd.platform.codeWithMe.lux.awt

import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Composite
import java.awt.Font
import java.awt.Paint
import java.awt.Shape
import java.awt.Stroke
import java.awt.geom.AffineTransform

/** A fresh state is what a new graphics starts with: no font and no clip yet, black paint, no transform. */
class LuxGraphicsState {
  var backgroundColor: Color = Color.WHITE
  var transform: AffineTransform = AffineTransform()
  var userClip: Shape? = null
  var composite: Composite = AlphaComposite.SrcOver
  var stroke: Stroke = BasicStroke()
  var paint: Paint = Color.BLACK
  var font: Font? = null
  var fractionalMetrics: Boolean = false
  /** The text antialiasing mode, as its index among the hint's values. */
  var textAliasing: Int = 0

  /** Makes [target] equal to this state; the mutable transform is copied. */
  fun copyInto(target: LuxGraphicsState) {
    target.backgroundColor = backgroundColor
    target.transform = AffineTransform(transform)
    target.userClip = userClip
    target.composite = composite
    target.stroke = stroke
    target.paint = paint
    target.font = font
    target.fractionalMetrics = fractionalMetrics
    target.textAliasing = textAliasing
  }
}
