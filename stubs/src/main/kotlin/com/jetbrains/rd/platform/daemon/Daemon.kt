// Stand-in for the protocol library's IDE integration: highlighting values (text attributes, a file's highlighting level) to and from their protocol form.
package com.jetbrains.rd.platform.daemon

import com.intellij.codeInsight.daemon.impl.analysis.FileHighlightingSetting
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.options.colors.ColorDescriptor
import com.jetbrains.ide.model.highlighterRegistration.ColorDescriptorKind
import com.jetbrains.rd.ide.model.EffectStyle
import com.jetbrains.rd.ide.model.FileHighlightingSettingModel
import com.jetbrains.rd.ide.model.FileHighlightingStateModel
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

fun FileHighlightingSetting.toModel(): FileHighlightingSettingModel = FileHighlightingSettingModel(FileHighlightingStateModel.valueOf(name))

fun FileHighlightingSettingModel.fromModel(): FileHighlightingSetting = FileHighlightingSetting.valueOf(state.name)

fun ColorDescriptor.Kind.toModel(): ColorDescriptorKind = ColorDescriptorKind.valueOf(name)
