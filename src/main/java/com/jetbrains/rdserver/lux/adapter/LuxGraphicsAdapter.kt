/*
 * Turns AWT drawing on a component's window into batched draw operations for an LxGraphics model.
 * The Graphics2D is built over a pipe given this adapter, and queue takes each command with the
 * LuxGraphics2D whose state it was drawn with. queue pairs the command with only the state changes
 * since the previous queued command. flush fires the batch, empties it and notifies the flush
 * alarm, while clear drops pending work and resets the tracked state. Images, including texture
 * paint images, go through a shared image cache keyed by the component's id, which dispose clears.
 */
package com.jetbrains.rdserver.lux.adapter

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.LxAliasingStateChange
import com.jetbrains.rd.ide.model.LxBackgroundColorStateChange
import com.jetbrains.rd.ide.model.LxClearStateCommand
import com.jetbrains.rd.ide.model.LxClipStateChange
import com.jetbrains.rd.ide.model.LxColorPaint
import com.jetbrains.rd.ide.model.LxCompositeStateChange
import com.jetbrains.rd.ide.model.LxDrawCommand
import com.jetbrains.rd.ide.model.LxDrawOperation
import com.jetbrains.rd.ide.model.LxFontStateChange
import com.jetbrains.rd.ide.model.LxGradientPaint
import com.jetbrains.rd.ide.model.LxGraphics
import com.jetbrains.rd.ide.model.LxImage
import com.jetbrains.rd.ide.model.LxLinearGradientPaint
import com.jetbrains.rd.ide.model.LxPaint
import com.jetbrains.rd.ide.model.LxPaintStateChange
import com.jetbrains.rd.ide.model.LxRadialGradientPaint
import com.jetbrains.rd.ide.model.LxRectShape
import com.jetbrains.rd.ide.model.LxStateChange
import com.jetbrains.rd.ide.model.LxStrokeStateChange
import com.jetbrains.rd.ide.model.LxTexturePaint
import com.jetbrains.rd.ide.model.LxTransformStateChange
import com.jetbrains.rd.platform.codeWithMe.lux.toLx
import com.jetbrains.rd.platform.codeWithMe.lux.awt.LuxGraphicsState
import com.jetbrains.rd.platform.colors.toModel
import com.jetbrains.rdserver.lux.awt.graphics.LuxGraphics2D
import com.jetbrains.rdserver.lux.awt.pipe.LuxGraphicsPipe
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.lux.util.LuxFlushAwareAlarm

import java.awt.Color
import java.awt.Font
import java.awt.FontMetrics
import java.awt.GradientPaint
import java.awt.Graphics2D
import java.awt.GraphicsConfiguration
import java.awt.Image
import java.awt.LinearGradientPaint
import java.awt.Paint
import java.awt.RadialGradientPaint
import java.awt.TexturePaint
import java.awt.image.BufferedImage
import java.awt.image.ImageObserver
import java.awt.image.ImageProducer

class LuxGraphicsAdapter(val connection: LuxHostConnection, private val componentAdapter: LuxComponentAdapter, private val model: LxGraphics) {
  /**
   * Pending batch in queue order; each entry's state changes are relative to the entry before it,
   * so entries only make sense replayed in order.
   */
  private val drawOperations = mutableListOf<LxDrawOperation>()
  /**
   * Graphics state as of the last queued command; the baseline for the next diff, reset to
   * defaults by clear.
   */
  private val lastGraphicsState = LuxGraphicsState()

  /**
   * Root graphics: the setters below change its state, and createGraphics hands out copies of it.
   */
  private val graphics = LuxGraphics2D.create(componentAdapter.window, LuxGraphicsPipe(this))
  private val flushAwareAlarm = LuxFlushAwareAlarm(componentAdapter)

  // Image sized like the component's window whose graphics draw through this adapter
  val backBuffer: Image = object : Image() {
    // Width and height are read from the window on each call, so they follow resizes.
    override fun getWidth(observer: ImageObserver?): Int = componentAdapter.window.width
    override fun getHeight(observer: ImageObserver?): Int = componentAdapter.window.height
    override fun getSource(): ImageProducer? = null
    // Drawing into this image goes through a copy of the adapter's graphics, so it is queued as
    // draw operations rather than kept as pixels.
    override fun getGraphics(): Graphics2D = createGraphics()
    override fun getProperty(name: String?, observer: ImageObserver?): Any? = null
  }

  fun createGraphics(): Graphics2D = graphics.create() as Graphics2D

  /**
   * Includes the clear marker that clear adds.
   */
  fun drawOperationsCollected(): Int = drawOperations.size
  fun getFontMetrics(font: Font): FontMetrics = graphics.getFontMetrics(font)

  fun setColor(color: Color) {
    graphics.color = color
  }

  fun setBackground(color: Color) {
    graphics.background = color
  }

  fun setFont(font: Font) {
    graphics.font = font
  }

  fun setGraphicsConfiguration(gc: GraphicsConfiguration) {
    graphics.setDeviceConfiguration(gc)
  }

  fun cache(img: Image,
            bgColor: Color?,
            sx: Int,
            sy: Int,
            width: Int,
            height: Int,
            allowIncrementalCoding: Boolean): LxImage {
    // Entries are stored under the component's luxId, which dispose uses to release them.
    return imageCache.cache(componentAdapter.luxId, img, bgColor, sx, sy, width, height, allowIncrementalCoding)
  }

  fun queue(lg: LuxGraphics2D, command: LxDrawCommand) {
    val state = lg.state
    // The diff must be taken before copying the state into the baseline; the other way round it
    // would always be empty. If only the transform changed since the last command, the diff is one
    // LxTransformStateChange; if nothing changed, it is an empty list.
    val diff = state.produceDiffFrom(lastGraphicsState)
    state.copyInto(lastGraphicsState)
    drawOperations += LxDrawOperation(command, diff)
  }

  fun flush() {
    // An empty batch is not fired, but the alarm is still notified.
    if (drawOperations.isNotEmpty()) {
      model.drawOperations.fire(drawOperations)
      if (logger.isTraceEnabled) logger.trace("Flushed ${drawOperations.size} draw commands")
      drawOperations.clear()
    }
    flushAwareAlarm.notifyFlush()
  }

  fun clear() {
    drawOperations.clear()
    // Resetting the baseline makes the next command's diff list every field that differs from a
    // fresh LuxGraphicsState.
    LuxGraphicsState().copyInto(lastGraphicsState)
    // The batch restarts with a clear marker that carries no state changes.
    drawOperations += LxDrawOperation(LxClearStateCommand(), emptyList())
  }

  fun dispose() {
    graphics.dispose()
    imageCache.clear(componentAdapter.luxId)
  }

  companion object {
    val logger: Logger = Logger.getInstance(LuxGraphicsAdapter::class.java)

    /**
     * Looked up on each access rather than stored in the companion.
     */
    private val imageCache get() = LuxHostService.getInstance().imageCache
  }

  // State changes needed to turn `other` into this state
  private fun LuxGraphicsState.produceDiffFrom(other: LuxGraphicsState): List<LxStateChange> {
    val result = mutableListOf<LxStateChange>()
    if (other.backgroundColor != backgroundColor) result += LxBackgroundColorStateChange(backgroundColor.toModel())
    if (other.transform != transform) result += LxTransformStateChange(transform.toLx())
    if (other.userClip != userClip) result += LxClipStateChange(userClip?.toLx(null))
    if (other.composite != composite) result += LxCompositeStateChange(composite.toLx())
    if (other.stroke != stroke) result += LxStrokeStateChange(stroke.toLx())
    if (other.paint != paint) result += LxPaintStateChange(paint.toLx())
    if (font != other.font) result += LxFontStateChange(font!!.toLx())
    // Fractional metrics and text aliasing travel together in one change when either differs.
    if (fractionalMetrics != other.fractionalMetrics || textAliasing != other.textAliasing) result += LxAliasingStateChange(fractionalMetrics, textAliasing)

    return result
  }

  private fun Paint.toLx(): LxPaint {
    // Cycle method and color space are sent as enum ordinals. Any other Paint class makes error
    // throw an IllegalStateException.
    return when (this) {
      is Color -> LxColorPaint(this.toModel())
      is GradientPaint -> LxGradientPaint(color1.toModel(), color2.toModel(), point1.toLx(), point2.toLx(), isCyclic)
      is LinearGradientPaint -> LxLinearGradientPaint(
        startPoint.toLx(),
        endPoint.toLx(),
        colors.map { it.toModel() }.toTypedArray(),
        fractions,
        transform.toLx(),
        cycleMethod.ordinal,
        colorSpace.ordinal
      )
      is RadialGradientPaint -> LxRadialGradientPaint(
        centerPoint.toLx(),
        focusPoint.toLx(),
        radius,
        colors.map { it.toModel() }.toTypedArray(),
        fractions,
        transform.toLx(),
        cycleMethod.ordinal,
        colorSpace.ordinal
      )
      is TexturePaint -> {
        val image: BufferedImage = image
        // The texture image is cached whole, from 0,0 at its full size, with no background colour
        // and no incremental coding.
        val lxImage = cache(image, null, 0, 0, image.width, image.height, false)
        LxTexturePaint(
          lxImage,
          LxRectShape(anchorRect.x, anchorRect.y, anchorRect.width, anchorRect.height)
        )
      }
      else -> error("Unknown paint class: ${this::class.java.simpleName}")
    }
  }
}
