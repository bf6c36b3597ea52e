/*
 * Presents one client screen built from configuration models: every call rebuilds its
 * configurations from the models, so callers get new objects each time.
 */
package com.jetbrains.rdserver.lux.awt.graphics

import com.jetbrains.codeWithMe.model.RemoteGraphicsConfigurationModel
import com.jetbrains.rdserver.lux.util.fromModel
import java.awt.GraphicsConfiguration
import java.awt.GraphicsDevice

/**
 * A screen of the client, as the client described it.
 */
class LuxGraphicsDevice(
  private val id: String,
  private val configurations: List<RemoteGraphicsConfigurationModel>,
  private val defaultIndex: Int,
) : GraphicsDevice() {
  override fun getType(): Int = TYPE_RASTER_SCREEN

  override fun getIDstring(): String = id

  override fun getConfigurations(): Array<GraphicsConfiguration> = configurations.map { it.fromModel() }.toTypedArray()

  /**
   * defaultIndex must lie within the list, or this throws.
   */
  override fun getDefaultConfiguration(): GraphicsConfiguration = configurations[defaultIndex].fromModel()
}
