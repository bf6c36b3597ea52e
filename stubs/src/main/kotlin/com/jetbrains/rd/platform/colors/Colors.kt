// Stand-in for the protocol library's IDE integration: colors to and from their protocol form.
package com.jetbrains.rd.platform.colors

import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.jetbrains.rd.ide.model.RdColor
import com.jetbrains.rd.ide.model.RdColorKey
import java.awt.Color

fun Color.toModel(): RdColor = RdColor(rgb)

fun RdColor.toColor(): Color = Color(argb, true)

/** The key, with the color the host's scheme gives it. */
fun ColorKey.toModel(): RdColorKey = RdColorKey(externalName, EditorColorsManager.getInstance().globalScheme.getColor(this)?.toModel())
