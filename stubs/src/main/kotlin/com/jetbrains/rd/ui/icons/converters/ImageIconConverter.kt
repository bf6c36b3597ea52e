// Stand-in for the protocol library's IDE integration: icons sent as images that the client loads by id.
package com.jetbrains.rd.ui.icons.converters

import com.intellij.ui.icons.CachedImageIcon
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.ImageIconModel
import com.jetbrains.rd.ide.model.ImageIconModelId
import com.jetbrains.rd.ide.model.ImageIconSources
import com.jetbrains.rd.ui.icons.ProtocolIconConverter
import com.jetbrains.rd.ui.icons.ProtocolIconModelRegistry
import com.jetbrains.rd.ui.icons.ProtocolIconRegistry
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO
import javax.swing.Icon

/** Any icon as an image: the model names it by an id, and the client asks for its pixels by that id. */
abstract class ImageIconConverter : ProtocolIconConverter<Icon, ImageIconModel> {
  override fun createModel(icon: Icon, registry: ProtocolIconModelRegistry): ImageIconModel =
    imageModel(icon).also { if (icon is CachedImageIcon) cacheIconModelIfNeeded(it, icon) }

  /** Lets a converter keep what it needs to answer for an icon loaded from a resource; nothing more is kept here. */
  protected open fun cacheIconModelIfNeeded(model: ImageIconModel, icon: CachedImageIcon) {}

  override fun createIcon(model: ImageIconModel, registry: ProtocolIconRegistry): Icon? = findLocalIcon(model.id)

  companion object {
    private val nextId = AtomicLong()
    private val ids = java.util.Collections.synchronizedMap(java.util.IdentityHashMap<Icon, Long>())
    private val icons = ConcurrentHashMap<Long, Icon>()

    internal fun imageModel(icon: Icon): ImageIconModel {
      val identity = ids.computeIfAbsent(icon) { nextId.incrementAndGet().also { id -> icons[id] = icon } }
      return ImageIconModel(ImageIconModelId(identity))
    }

    internal fun localIcon(model: IconModel): Icon? = (model as? ImageIconModel)?.let { findLocalIcon(it.id) }

    /** The icon that was sent under [id], if it was sent from here. */
    fun findLocalIcon(id: ImageIconModelId): Icon? = icons[id.identity]

    /** The icon drawn as a PNG image. */
    fun createImageSources(identity: Long, icon: Icon): ImageIconSources {
      val image = BufferedImage(icon.iconWidth.coerceAtLeast(1), icon.iconHeight.coerceAtLeast(1), BufferedImage.TYPE_INT_ARGB)
      val graphics = image.createGraphics()
      try {
        icon.paintIcon(null, graphics, 0, 0)
      }
      finally {
        graphics.dispose()
      }
      val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
      return ImageIconSources(listOf(bytes))
    }
  }
}
