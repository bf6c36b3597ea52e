// Stand-in for the generated protocol models: colors, text styles, rich text and icons as sent to a client.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdSignal

/** A color as its ARGB value. */
data class RdColor(val argb: Int)

/** A color given by the key of a color scheme entry, with the color it has on the host as fallback. */
data class RdColorKey(val name: String, val defaultColor: RdColor?)

enum class EffectStyle { None, StraightUnderline, WeavyUnderline, StrikeOut, SearchMatch_IDEA }

enum class FontStyle { Regular, Bold, Italic, Underline, Strikeout }

/** Text attributes of a highlighter: colors, the effect and the font style. */
data class RdTextAttributes(
  val foreground: RdColor?,
  val background: RdColor?,
  val effectColor: RdColor?,
  val effectStyle: EffectStyle,
  val fontStyle: FontStyle,
)

data class RdSimpleTextAttributes(val fgColor: RdColor?, val bgColor: RdColor?, val waveColor: RdColor?, val style: Int)

data class RdTextChunk(val text: String, val attributes: RdSimpleTextAttributes)

data class RichStringModel(
  val text: String,
  val fgColor: RdColor?,
  val backgroundColor: RdColor?,
  val waveColor: RdColor?,
  val effectStyle: EffectStyle,
  val fontStyle: FontStyle,
)

data class RichTextModel(val parts: List<RichStringModel>)

data class RichAttributedStringModel(val attributes: RdSimpleTextAttributes?, val text: String)

data class RichAttributedTextModel(val parts: List<RichAttributedStringModel>)

/** An icon as the client draws it. */
abstract class IconModel

data class ImageIconModelId(val identity: Long)

data class ImageIconModel(val id: ImageIconModelId) : IconModel()

/** The image data of an icon, one entry per variant (scale, theme). */
class ImageIconSources(val sources: List<ByteArray>)

data class DeferredIconModel(val id: Long, val icon: IconModel?) : IconModel()

data class DeferredIconCalculationResult(val id: Long, val icon: IconModel?)

class ShellModel : RdExtBase() {
  val loadIconSources: RdCall<ImageIconModelId, ImageIconSources?> = bindableChild("loadIconSources", RdCall())
  val deferredIconReady: RdSignal<DeferredIconCalculationResult> = bindableChild("deferredIconReady", RdSignal())
  val deferredIconsReclaimed: RdSignal<LongArray> = bindableChild("deferredIconsReclaimed", RdSignal())
}

val IProtocol.shellModel: ShellModel get() = getOrCreateExtension(ShellModel::class) { ShellModel() }
