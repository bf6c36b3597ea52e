// Stand-in for the protocol library's IDE integration: icons to their protocol models, through the registered converters.
package com.jetbrains.rd.ui.icons

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ui.icons.converters.ImageIconConverter
import javax.swing.Icon

/** Turns icons of one kind into models and back; answers null for icons it does not handle. */
interface ProtocolIconConverter<TIcon : Icon, TModel : IconModel> {
  fun createIcon(model: TModel, registry: ProtocolIconRegistry): TIcon?

  fun createModel(icon: TIcon, registry: ProtocolIconModelRegistry): TModel?
}

/** Makes models of icons, for converters of icons that hold other icons. */
interface ProtocolIconModelRegistry {
  fun createModel(icon: Icon): IconModel?
}

/** Makes icons of models, for converters of models that hold other models. */
interface ProtocolIconRegistry {
  fun createIcon(model: IconModel): Icon?
}

private val CONVERTERS = ExtensionPointName<ProtocolIconConverter<*, *>>("com.intellij.rd.protocolIconConverter", ProtocolIconConverter::class.java)

/** Asks the registered converters in order, then draws the icon as an image. */
internal object ProtocolIcons : ProtocolIconModelRegistry, ProtocolIconRegistry {
  @Suppress("UNCHECKED_CAST")
  override fun createModel(icon: Icon): IconModel? =
    CONVERTERS.extensionList.firstNotNullOfOrNull { converter ->
      try {
        (converter as ProtocolIconConverter<Icon, IconModel>).createModel(icon, this)
      }
      catch (_: ClassCastException) {
        null
      }
    } ?: ImageIconConverter.imageModel(icon)

  @Suppress("UNCHECKED_CAST")
  override fun createIcon(model: IconModel): Icon? =
    CONVERTERS.extensionList.firstNotNullOfOrNull { converter ->
      try {
        (converter as ProtocolIconConverter<Icon, IconModel>).createIcon(model, this)
      }
      catch (_: ClassCastException) {
        null
      }
    } ?: ImageIconConverter.localIcon(model)
}

fun Icon.toModel(): IconModel? = ProtocolIcons.createModel(this)

@JvmName("iconToModel")
fun toModel(icon: Icon): IconModel? = icon.toModel()
