/*
 * Immutable value pairing a rendering target's width and height with its graphics configuration.
 */
package com.jetbrains.rdserver.lux.util

import java.awt.GraphicsConfiguration

data class RenderingContext(val width: Int, val height: Int, val graphicsConfiguration: GraphicsConfiguration)
