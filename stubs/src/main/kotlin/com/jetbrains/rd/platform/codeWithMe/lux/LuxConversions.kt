// Stand-in for the protocol library's IDE integration: AWT geometry and drawing state as lux models, and the images drawn, cached by their pixels.
package com.jetbrains.rd.platform.codeWithMe.lux

import com.jetbrains.rd.ide.model.LxComposite
import com.jetbrains.rd.ide.model.LxCursor
import com.jetbrains.rd.ide.model.LxFont
import com.jetbrains.rd.ide.model.LxImage
import com.jetbrains.rd.ide.model.LxImagePixels
import com.jetbrains.rd.ide.model.LxPathShape
import com.jetbrains.rd.ide.model.LxPoint
import com.jetbrains.rd.ide.model.LxRect
import com.jetbrains.rd.ide.model.LxRectShape
import com.jetbrains.rd.ide.model.LxShape
import com.jetbrains.rd.ide.model.LxSize
import com.jetbrains.rd.ide.model.LxStroke
import com.jetbrains.rd.ide.model.LxTransform
import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Composite
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.Image
import java.awt.Point
import java.awt.Rectangle
import java.awt.Shape
import java.awt.Stroke
import java.awt.geom.AffineTransform
import java.awt.geom.PathIterator
import java.awt.geom.Point2D
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage

fun Point2D.toLx(): LxPoint = LxPoint(x, y)

fun LxPoint.fromLxInt(): Point = Point(x.toInt(), y.toInt())

fun Dimension.toLx(): LxSize = LxSize(width, height)

fun Rectangle.toLx(): LxRect = LxRect(x, y, width, height)

fun LxRect.fromLx(): Rectangle = Rectangle(x, y, width, height)

fun AffineTransform.toLx(): LxTransform = LxTransform(scaleX, shearY, shearX, scaleY, translateX, translateY)

fun LxTransform.fromLx(): AffineTransform = AffineTransform(m00, m10, m01, m11, m02, m12)

fun Cursor.toLx(): LxCursor = LxCursor(type, name)

fun Font.toLx(): LxFont = LxFont(name, style, size2D)

/** Alpha composites as they are; any other composite is drawn as plain source-over. */
fun Composite.toLx(): LxComposite = (this as? AlphaComposite)?.let { LxComposite(it.rule, it.alpha) } ?: LxComposite(AlphaComposite.SRC_OVER, 1f)

/** Basic strokes as they are; any other stroke is drawn as the default basic stroke. */
fun Stroke.toLx(): LxStroke = (this as? BasicStroke ?: BasicStroke()).let {
  LxStroke(it.lineWidth, it.endCap, it.lineJoin, it.miterLimit, it.dashArray, it.dashPhase)
}

/** The shape, moved by [transform]: a rectangle stays one unless the transform turns it, anything else goes as its outline. */
fun Shape.toLx(transform: AffineTransform?): LxShape {
  if (this is Rectangle2D && (transform == null || transform.type and (AffineTransform.TYPE_GENERAL_ROTATION or AffineTransform.TYPE_QUADRANT_ROTATION or AffineTransform.TYPE_GENERAL_TRANSFORM) == 0)) {
    val bounds = transform?.createTransformedShape(this)?.bounds2D ?: this
    return LxRectShape(bounds.x, bounds.y, bounds.width, bounds.height)
  }
  val iterator = getPathIterator(transform)
  val types = ArrayList<Int>()
  val coordinates = ArrayList<Double>()
  val segment = DoubleArray(6)
  while (!iterator.isDone) {
    val type = iterator.currentSegment(segment)
    types += type
    val points = when (type) {
      PathIterator.SEG_MOVETO, PathIterator.SEG_LINETO -> 1
      PathIterator.SEG_QUADTO -> 2
      PathIterator.SEG_CUBICTO -> 3
      else -> 0
    }
    for (i in 0 until points * 2) coordinates += segment[i]
    iterator.next()
  }
  return LxPathShape(iterator.windingRule, types, coordinates)
}

object LuxImageCache {
  /**
   * The host's side: regions of images that components drew, each kept once under an id however many components drew
   * the same pixels. An image goes with its pixels the first time, by its id alone after that; a buffer drawn again with
   * other pixels is another image, so an id never stands for pixels the client has not been sent. When no component holds
   * an image any longer it is dropped, and the listeners hear its id.
   */
  class Backend {
    private class Entry(val id: Int, val users: MutableSet<Int> = HashSet())

    private val entries = HashMap<Int, Entry>()
    private val byPixels = HashMap<List<Int>, Entry>()
    private val removedListeners = ArrayList<(List<Int>) -> Unit>()
    private var nextId = 0

    fun onItemsRemoved(listener: (List<Int>) -> Unit) {
      synchronized(this) { removedListeners += listener }
    }

    /** The region [sx], [sy], [width], [height] of [image] over [bgColor], cached for the component [luxId]. */
    @Suppress("UNUSED_PARAMETER")
    fun cache(luxId: Int, image: Image, bgColor: Color?, sx: Int, sy: Int, width: Int, height: Int, allowIncrementalCoding: Boolean): LxImage {
      val region = BufferedImage(width.coerceAtLeast(1), height.coerceAtLeast(1), BufferedImage.TYPE_INT_ARGB)
      val graphics = region.createGraphics()
      try {
        graphics.drawImage(image, 0, 0, width, height, sx, sy, sx + width, sy + height, bgColor, null)
      }
      finally {
        graphics.dispose()
      }
      val argb = region.getRGB(0, 0, region.width, region.height, null, 0, region.width)
      val pixels = listOf(region.width, region.height) + argb.toList()
      synchronized(this) {
        var new = false
        val entry = byPixels.getOrPut(pixels) { new = true; Entry(nextId++).also { entries[it.id] = it } }
        entry.users += luxId
        return LxImage(entry.id, if (new) LxImagePixels(region.width, region.height, argb) else null)
      }
    }

    /** Forgets what the component [luxId] drew. */
    fun clear(luxId: Int) = release { it.users.remove(luxId); it.users.isEmpty() }

    /** Forgets every image. */
    fun clear() = release { true }

    private fun release(drop: (Entry) -> Boolean) {
      val removed: List<Int>
      val listeners: List<(List<Int>) -> Unit>
      synchronized(this) {
        val dropped = entries.values.filter(drop)
        dropped.forEach { entries.remove(it.id) }
        byPixels.values.removeAll(dropped.toSet())
        removed = dropped.map { it.id }
        listeners = removedListeners.toList()
      }
      if (removed.isNotEmpty()) listeners.forEach { it(removed) }
    }
  }
}
