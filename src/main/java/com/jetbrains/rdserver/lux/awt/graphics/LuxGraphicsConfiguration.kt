package com.jetbrains.rdserver.lux.awt.graphics

import com.jetbrains.codeWithMe.model.RemoteGraphicsConfigurationModel
import com.jetbrains.rd.platform.codeWithMe.lux.toLx
import java.awt.GraphicsConfiguration
import java.awt.GraphicsDevice
import java.awt.ImageCapabilities
import java.awt.Rectangle
import java.awt.Transparency
import java.awt.geom.AffineTransform
import java.awt.image.ColorModel
import java.awt.image.DirectColorModel
import java.awt.image.VolatileImage

/**
 * A configuration of a client's screen: its bounds and scale. Two configurations of the same
 * screen with the same geometry are equal.
 */
data class LuxGraphicsConfiguration(
  val deviceId: String,
  private val bounds: Rectangle,
  private val defaultTransform: AffineTransform,
  private val normalizingTransform: AffineTransform,
) : GraphicsConfiguration() {
  /** The screen as far as this configuration knows it: the screen with this one configuration. */
  override fun getDevice(): GraphicsDevice =
    LuxGraphicsDevice(deviceId, listOf(RemoteGraphicsConfigurationModel(deviceId, bounds.toLx(), defaultTransform.toLx(), normalizingTransform.toLx())), 0)

  /**
   * The default ARGB color model is used.
   */
  override fun getColorModel(): ColorModel = ColorModel.getRGBdefault()

  /**
   * Opaque requests get 24-bit RGB without alpha. Every other transparency gets ARGB.
   */
  override fun getColorModel(transparency: Int): ColorModel =
    if (transparency == Transparency.OPAQUE) DirectColorModel(24, 0xff0000, 0x00ff00, 0x0000ff) else ColorModel.getRGBdefault()

  /**
   * Copies are returned because callers mutating the transforms would change this data class's
   * equality and hash.
   */
  override fun getDefaultTransform(): AffineTransform = AffineTransform(defaultTransform)

  override fun getNormalizingTransform(): AffineTransform = AffineTransform(normalizingTransform)

  /**
   * This is a copy, for the same reason as the transforms.
   */
  override fun getBounds(): Rectangle = Rectangle(bounds)

  /**
   * Volatile images here are plain in-memory images that are never lost.
   */
  override fun createCompatibleVolatileImage(width: Int, height: Int, caps: ImageCapabilities?, transparency: Int): VolatileImage =
    LuxVolatileImage(this, width, height, transparency)
}
