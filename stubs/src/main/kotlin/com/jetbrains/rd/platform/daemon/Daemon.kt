// Stand-in for the protocol library's IDE integration: highlighting values to their protocol form.
package com.jetbrains.rd.platform.daemon

import com.intellij.openapi.editor.markup.TextAttributes
import com.jetbrains.rd.ide.model.EffectStyle
import com.jetbrains.rd.ide.model.FontStyle
import com.jetbrains.rd.ide.model.RdTextAttributes
import com.jetbrains.rd.platform.colors.toModel
import java.awt.Font

fun TextAttributes.toModel(): RdTextAttributes = RdTextAttributes(
  foregroundColor?.toModel(),
  backgroundColor?.toModel(),
  null,
  EffectStyle.None,
  when {
    fontType and Font.BOLD != 0 -> FontStyle.Bold
    fontType and Font.ITALIC != 0 -> FontStyle.Italic
    else -> FontStyle.Regular
  },
)
