/*
 * Binds a tooltip callback on the protocol's tooltip provider model, so the other side can ask for
 * a tooltip by range marker id. Only the first extension keyed "TOOLTIP_PROVIDER_MODEL_KEY" is
 * used, and only if it is a TooltipProviderModel; otherwise nothing is bound.
 */
package com.jetbrains.rdserver.daemon.tooltips

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.jetbrains.rd.ide.model.HtmlStringTooltipModel
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.ide.model.StringTooltipModel
import com.jetbrains.rd.ide.model.TooltipProviderModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendProtocolMarkupModelExtensionHandler

class BackendTooltipMarkupModelExtensionHandler : BackendProtocolMarkupModelExtensionHandler {

  override fun consume(lifetime: Lifetime, extensions: List<MarkupModelExtension>, contributor: BackendMarkupModelContributor) {
    val tooltipModel = (extensions.firstOrNull { it.key == "TOOLTIP_PROVIDER_MODEL_KEY" } as? TooltipProviderModel) ?: return
    tooltipModel.getTooltip.set { rangeMarkerId ->
      val rangeMarker = contributor.getRangeMarker(rangeMarkerId)
      // The id is resolved through the contributor; a marker that isn't a RangeHighlighterEx, or
      // has no HighlightInfo, yields a StringTooltipModel with null, otherwise the HTML tooltip
      // and description.
      val highlightInfo = (rangeMarker as? RangeHighlighterEx)?.let { HighlightInfo.fromRangeHighlighter(it) }
      if (highlightInfo != null) HtmlStringTooltipModel(highlightInfo.toolTip, highlightInfo.description) else StringTooltipModel(null)
    }
  }
}
