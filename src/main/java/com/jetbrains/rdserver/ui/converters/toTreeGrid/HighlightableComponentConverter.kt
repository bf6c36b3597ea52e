/*
 * Turns a HighlightableComponent into a rich-text control that carries the component's icon. The
 * text is rebuilt as plain runs between the highlighted regions, and each region is styled with
 * its own text attributes.
 */
package com.jetbrains.rdserver.ui.converters.toTreeGrid

import com.intellij.ui.HighlightableComponent
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ui.bedsl.dsl.richText as beRichText
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.richText
import com.jetbrains.rdserver.ui.converters.RdConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions

class HighlightableComponentConverter : RdConverter<HighlightableComponent> {
    override fun convert(component: HighlightableComponent, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
        val richText =  beRichText("", component.icon?.toModel()).apply { text.set(richText {
            val text = component.text
            val textLength = text.length
            var lastRegionEnd = 0 //ignoring cases when text attributes regions intersect
            component.highlightedRegions.forEach {
                // A plain gap is added only when the region starts after the previous end and
                // inside the text. For example, with the text "hello world" and one region 6..11,
                // this adds "hello ", then the region's text, and leaves lastRegionEnd at 11.
                if (lastRegionEnd + 1<= it.startOffset && it.startOffset <= textLength)
                    append(text.substring(lastRegionEnd, it.startOffset))
                append(component.getRegionText(it), SimpleTextAttributes.fromTextAttributes(it.textAttributes))
                lastRegionEnd = it.endOffset
            }
            // Any text after the last region is added unstyled; in the example, 11 is not below
            // 11, so nothing is added.
            if (lastRegionEnd < text.length) append(text.substring(lastRegionEnd, textLength))
        }) }
        return richText
    }
}
