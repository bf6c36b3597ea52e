// Stand-in for the generated protocol models: text attribute keys, colour schemes and colour-settings pages sent to a client.
package com.jetbrains.ide.model.highlighterRegistration

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.ide.model.RdColor
import com.jetbrains.rd.ide.model.RdColorKey
import com.jetbrains.rd.ide.model.RdTextAttributes
import kotlin.reflect.KClass

/** A text attributes key as the client knows it; written polymorphically. */
abstract class TextAttributesKeyModel {
  companion object : IAbstractDeclaration<TextAttributesKeyModel> {
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): TextAttributesKeyModel =
      UnknownTextAttributesKey(unknownId, ByteArray(size) { buffer.readByte() })
  }
}

/** A key of a type this side has no marshaller for, kept as its id and bytes. */
class UnknownTextAttributesKey(val unknownId: RdId, val bytes: ByteArray) : TextAttributesKeyModel()

data class IdeaTextAttributesKey(val fallbackKey: TextAttributesKeyModel?, val externalName: String) : TextAttributesKeyModel() {
  companion object : IMarshaller<IdeaTextAttributesKey> {
    override val _type: KClass<*> get() = IdeaTextAttributesKey::class

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): IdeaTextAttributesKey =
      IdeaTextAttributesKey(ctx.serializers.readPolymorphicNullable(ctx, buffer, TextAttributesKeyModel), buffer.readString())

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: IdeaTextAttributesKey) {
      ctx.serializers.writePolymorphic(ctx, buffer, value.fallbackKey)
      buffer.writeString(value.externalName)
    }
  }
}

data class HighlighterProperties(
  val attributeId: String,
  val layerId: String,
  val isExactRange: Boolean,
  val isVerifiable: Boolean,
  val isBulkUpdatable: Boolean,
  val isGreedy: Boolean,
)

data class HighlightSeverityModel(val name: String, val value: Int)

data class HighlighterData(val id: String, val key: TextAttributesKeyModel)

data class AttributeDescriptorModel(val displayName: String, val key: TextAttributesKeyModel)

data class ColorsSchemeEntry(val key: TextAttributesKeyModel, val isInherited: Boolean, val attributes: RdTextAttributes)

data class ColorsSchemeColorEntry(val key: RdColorKey, val isInherited: Boolean, val color: RdColor?)

data class ColorsSchemeModel(val name: String, val attributes: List<ColorsSchemeEntry>, val colors: List<ColorsSchemeColorEntry>)

/** Whether a colour of a settings page paints text or a background. */
enum class ColorDescriptorKind { FOREGROUND, BACKGROUND, FOREGROUND_WITH_TRANSPARENCY, BACKGROUND_WITH_TRANSPARENCY }

data class ColorDescriptorModel(val displayName: String, val key: RdColorKey, val kind: ColorDescriptorKind)

data class ColorSettingsPageModel(
  val displayName: String,
  val priority: Int,
  val demoText: String,
  val demoTextTags: List<HighlighterData>,
  val rainbowTags: List<HighlighterData>,
  val inlineElements: List<HighlighterData>,
  val attributeDescriptors: List<AttributeDescriptorModel>,
  val colorDescriptors: List<ColorDescriptorModel>,
  val id: String?,
)

/** What a registry of highlighting settings is; the host fills the default one. */
abstract class HighlighterRegistryModelBase : RdBindableBase()

class DefaultRegistryModel : HighlighterRegistryModelBase() {
  val severities = bindableChild("severities", RdSignal<List<HighlightSeverityModel>>())
  val colorsScheme = bindableChild("colorsScheme", RdSignal<ColorsSchemeModel>())
  val demoTextTagsMap = bindableChild("demoTextTagsMap", RdSignal<List<HighlighterData>>())
  val colorSettingsPage = bindableChild("colorSettingsPage", RdSignal<ColorSettingsPageModel>())
}

class HighlighterRegistrationHostModel : RdExtBase() {
  val registry = bindableChild("registry", RdOptionalProperty<HighlighterRegistryModelBase>())
  val backendReady = bindableChild("backendReady", RdProperty(false))
}

val IProtocol.highlighterRegistrationHostModel: HighlighterRegistrationHostModel
  get() = getOrCreateExtension(HighlighterRegistrationHostModel::class) { HighlighterRegistrationHostModel() }
