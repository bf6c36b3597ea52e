// Stand-in for the protocol library's IDE integration: a parameter info context that can take a signature as rich text.
package com.jetbrains.rd.ide.parameterInfo

import com.jetbrains.rd.ide.model.RichTextRawSignatureItem

interface RichTextParameterInfoUIContext {
  /** Whether signatures are to be sent as rich text rather than HTML. */
  val needForwardRichTextSignature: Boolean

  fun setupRawUIComponentPresentation(richTextSignatureModel: RichTextRawSignatureItem)
}
