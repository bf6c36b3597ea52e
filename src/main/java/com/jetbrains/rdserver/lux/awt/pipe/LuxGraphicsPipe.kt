/*
 * Each method wraps its arguments in one command and queues it with the graphics g, whose state
 * applies to it; flush hands the queue to the adapter. Shapes are converted with no transform, so
 * they stay in user space.
 */
package com.jetbrains.rdserver.lux.awt.pipe

import com.jetbrains.rd.ide.model.LxClearRectCommand
import com.jetbrains.rd.ide.model.LxCopyAreaCommand
import com.jetbrains.rd.ide.model.LxDrawImageCommand
import com.jetbrains.rd.ide.model.LxDrawShapeCommand
import com.jetbrains.rd.ide.model.LxDrawStringCommand
import com.jetbrains.rd.ide.model.LxFillShapeCommand
import com.jetbrains.rd.platform.codeWithMe.lux.toLx
import com.jetbrains.rdserver.lux.adapter.LuxGraphicsAdapter
import com.jetbrains.rdserver.lux.awt.graphics.LuxGraphics2D
import java.awt.Color
import java.awt.Image
import java.awt.Rectangle
import java.awt.Shape
import java.awt.image.BufferedImage

/**
 * Turns the drawing operations of a component's graphics into draw commands, queued with the
 * graphics state they were made in; images go to the image cache and are drawn by their ids.
 */
class LuxGraphicsPipe(private val adapter: LuxGraphicsAdapter) {
  fun draw(g: LuxGraphics2D, shape: Shape) = adapter.queue(g, LxDrawShapeCommand(shape.toLx(null)))

  fun fill(g: LuxGraphics2D, shape: Shape) = adapter.queue(g, LxFillShapeCommand(shape.toLx(null)))

  fun drawString(g: LuxGraphics2D, text: String, x: Float, y: Float) = adapter.queue(g, LxDrawStringCommand(text, x.toDouble(), y.toDouble()))

  fun clearRect(g: LuxGraphics2D, area: Rectangle) = adapter.queue(g, LxClearRectCommand(area.toLx()))

  fun copyArea(g: LuxGraphics2D, area: Rectangle, dx: Int, dy: Int) = adapter.queue(g, LxCopyAreaCommand(area.toLx(), dx, dy))

  fun flush() = adapter.flush()

  /** The [source] region of [image], mirrored as asked, drawn into [destination]. */
  fun drawImage(g: LuxGraphics2D, image: Image, source: Rectangle, destination: Rectangle, bgColor: Color?, flipX: Boolean, flipY: Boolean) {
    // A mirrored region is first drawn flipped into a new ARGB image of the region's size; with
    // flipX and width 8, source x..x+8 lands on 8..0. The background is painted during that copy,
    // so the cache call gets null and the whole new image from 0,0.
    val cached = if (flipX || flipY) {
      val mirrored = BufferedImage(source.width, source.height, BufferedImage.TYPE_INT_ARGB)
      val mg = mirrored.createGraphics()
      try {
        mg.drawImage(image, if (flipX) source.width else 0, if (flipY) source.height else 0, if (flipX) 0 else source.width,
                     if (flipY) 0 else source.height, source.x, source.y, source.x + source.width, source.y + source.height, bgColor, null)
      }
      finally {
        mg.dispose()
      }
      adapter.cache(mirrored, null, 0, 0, source.width, source.height, true)
    }
    else adapter.cache(image, bgColor, source.x, source.y, source.width, source.height, true)
    // The command names the image by what cache returned and carries the already normalized
    // destination.
    adapter.queue(g, LxDrawImageCommand(cached, destination.toLx()))
  }
}
