/*
 * Accumulates text runs, each with its own colours and style, and turns them into one rich text
 * model. Every append must come before build, which copies the list, so later appends never change
 * a model already built.
 */
package com.jetbrains.rdserver

import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.rd.ide.model.EffectStyle
import com.jetbrains.rd.ide.model.FontStyle
import com.jetbrains.rd.ide.model.RichStringModel
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rd.platform.colors.toModel
import java.awt.Color

/**
 * Collects strings with their attributes into a [RichTextModel], in the order they are appended.
 */
class RichTextBuilder {
  private val parts = ArrayList<RichStringModel>()

  fun append(text: String, attributes: SimpleTextAttributes) {
    parts.add(text.toRichStringModel(attributes))
  }

  fun append(text: String, fgColor: Color? = null) {
    // Only the foreground colour is set here, and only when one is given. The two other optional
    // fields are null, with no effect and the regular font style.
    parts.add(RichStringModel(text, fgColor?.toModel(), null, null, EffectStyle.None, FontStyle.Regular))
  }

  fun build(): RichTextModel = RichTextModel(parts.toList())
}
