/*
 * Routes navigate requests from the protocol model to hyperlink navigation in the backend editor.
 * For an editor contributor that has a project and a HyperlinkNavigateModel under KEY, it
 * subscribes for the given lifetime. Each incoming id is resolved to a range highlighter, and that
 * highlighter's hyperlink info navigates within the project.
 */
package com.jetbrains.rdserver.daemon.highlighters.hyperlink

import com.intellij.execution.impl.EditorHyperlinkSupport
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.HyperlinkNavigateModel
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.daemon.BackendEditorMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendProtocolMarkupModelExtensionHandler

internal class BackendHyperlinkNavigateModelExtensionHandler : BackendProtocolMarkupModelExtensionHandler {
  override fun consume(lifetime: Lifetime, extensions: List<MarkupModelExtension>, contributor: BackendMarkupModelContributor) {
    // Other contributor kinds get no subscription at all.
    if (contributor !is BackendEditorMarkupModelContributor) {
      return
    }

    val project = contributor.project ?: return
    val model = contributor.getExtension(KEY) ?: return

    // An id that no longer maps to a RangeHighlighter, or a highlighter with no hyperlink info, is
    // silently dropped.
    model.navigate.advise(lifetime) { id ->
      val rangeMarker = contributor.getRangeMarker(id) as? RangeHighlighter ?: return@advise
      val hyperlinkInfo = EditorHyperlinkSupport.getHyperlinkInfo(rangeMarker) ?: return@advise
      hyperlinkInfo.navigate(project)
    }
  }

  companion object {
    val KEY: Key<HyperlinkNavigateModel> = Key<HyperlinkNavigateModel>("HYPERLINK_NAVIGATE_EXTENSION_KEY")
  }
}
