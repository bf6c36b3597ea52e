// Stand-in for the protocol library's IDE integration: the attributes of colored text to their protocol form.
package com.jetbrains.rd.platform.codeWithMe.util

import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.rd.ide.model.RdSimpleTextAttributes
import com.jetbrains.rd.platform.colors.toModel

fun SimpleTextAttributes.toModel(): RdSimpleTextAttributes = RdSimpleTextAttributes(fgColor?.toModel(), bgColor?.toModel(), waveColor?.toModel(), style)
