/*
 * Converts a multiline tree cell renderer into a BeRichText holding the renderer's prefix, lines
 * and icon as they are at conversion time. The values are copied once and no listeners are
 * registered.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.ui.MultilineTreeCellRenderer
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.toRichText

public class MultilineTreeCellRendererConverter : RdConverter<MultilineTreeCellRenderer> {
  override fun convert(
    component: MultilineTreeCellRenderer,
    trackOptions: TrackOptions,
    lifetime: Lifetime
  ): BeControl {
    return BeRichText(false).apply { 
      // A prefix gets one trailing space, and a null prefix becomes empty. For example, prefix "A"
      // with lines ["x", "y"] gives "A x\ny", and with no prefix it gives "x\ny".
      val prefix = (component.prefix?.plus(" ") ?: "")
      val lines = component.lines.joinToString(separator = "\n")
      text.set((prefix + lines).toRichText())
      icon.set(component.icon?.toModel())
    }
  }
}
