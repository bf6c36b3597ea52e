/*
 * Collects colored text fragments, an icon and a tooltip through the ColoredTextContainer
 * interface and turns them into a protocol model on request. Append calls feed a rich text
 * builder. createModel builds the text once and pairs it with the stored tooltip, the icon and a
 * caller-supplied background color.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.ui.ColoredTextContainer
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.rd.ide.model.ColoredTextContainerModel
import com.jetbrains.rd.platform.colors.toModel
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rdserver.RichTextBuilder
import java.awt.Color
import javax.swing.Icon

class ClientColoredTextContainer : ColoredTextContainer {
  private val builder = RichTextBuilder()
  private var tooltipText: String? = null
  private var icon: Icon? = null
    /**
     * The tag is dropped; only the fragment and its attributes reach the builder.
     */
    override fun append(fragment: String, attributes: SimpleTextAttributes, tag: Any?) = append(fragment, attributes)

    override fun append(fragment: String, attributes: SimpleTextAttributes) {
        builder.append(fragment, attributes)
    }

    override fun setIcon(icon: Icon?) {
        this.icon = icon
    }

    override fun setToolTipText(text: String?) {
        tooltipText = text
    }

    /**
     * A null icon or background color stays null in the model instead of being converted.
     */
    fun createModel(backgroundColor: Color?): ColoredTextContainerModel = ColoredTextContainerModel(
        builder.build(),
        tooltipText,
        icon?.toModel(),
        backgroundColor?.toModel()
    )
}
