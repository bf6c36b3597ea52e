package com.jetbrains.rdserver.lux.awt.graphics

import java.awt.Graphics2D
import java.awt.GraphicsConfiguration
import java.awt.ImageCapabilities
import java.awt.image.BufferedImage
import java.awt.image.ImageObserver

/**
 * An offscreen image of a drawn component (a Swing back buffer): its pixels stay in memory and are
 * never lost; what is drawn from it reaches the client as a cached image.
 */
class LuxVolatileImage(
  gc: GraphicsConfiguration,
  private val width: Int,
  private val height: Int,
  private val transparency: Int,
) : java.awt.image.VolatileImage() {
  /**
   * A zero size would make the backing image fail, so it is at least 1x1. The reported size stays
   * as given: a 0x20 image has a 1x20 backing but reports width 0.
   */
  private val image: BufferedImage = gc.createCompatibleImage(width.coerceAtLeast(1), height.coerceAtLeast(1), transparency)

  override fun getSnapshot(): BufferedImage = image

  override fun getWidth(): Int = width

  override fun getHeight(): Int = height

  override fun getWidth(observer: ImageObserver?): Int = width

  override fun getHeight(observer: ImageObserver?): Int = height

  override fun getTransparency(): Int = transparency

  /**
   * This draws straight into the in-memory backing image.
   */
  override fun createGraphics(): Graphics2D = image.createGraphics()

  override fun getProperty(name: String?, observer: ImageObserver?): Any? = image.getProperty(name, observer)

  /** The pixels are kept whatever the configuration. */
  override fun validate(gc: GraphicsConfiguration?): Int = IMAGE_OK

  /**
   * The contents are never lost, so Swing never repaints the buffer for that reason.
   */
  override fun contentsLost(): Boolean = false

  /**
   * This reports that the image is not accelerated.
   */
  override fun getCapabilities(): ImageCapabilities = ImageCapabilities(false)
}
