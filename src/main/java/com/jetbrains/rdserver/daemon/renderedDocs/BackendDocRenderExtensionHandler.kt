/*
 * Lets a client's rendered doc comments follow links. For each editor contributor that has a
 * project and the rendered-docs extension, consume subscribes to navigate events for the lifetime.
 * It resolves each event id to a custom fold region, and it asks the project's
 * DocumentationManager to open the event's URL against that region's DocRenderer item.
 */
package com.jetbrains.rdserver.daemon.renderedDocs

import com.intellij.codeInsight.documentation.render.DocRenderer
import com.intellij.lang.documentation.ide.impl.DocumentationManager
import com.intellij.openapi.editor.CustomFoldRegion
import com.jetbrains.rd.ide.model.DocRenderExtModel
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.daemon.BackendEditorMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendProtocolMarkupModelExtensionHandler

class BackendDocRenderExtensionHandler : BackendProtocolMarkupModelExtensionHandler {

  override fun consume(lifetime: Lifetime, extensions: List<MarkupModelExtension>, contributor: BackendMarkupModelContributor) {
    if (contributor !is BackendEditorMarkupModelContributor) return // Rendered docs works for editors only
    val docRenderExt = contributor.getExtension(KEY)
    if (docRenderExt == null) return // no rendered doc extension for this contributor
    val project = contributor.project
    // Without a project there is no DocumentationManager, so no subscription is made.
    if (project == null) return
    docRenderExt.navigate.advise(lifetime) f@{ navigationEvent ->
      val id = navigationEvent.id
      val rangeMarker = contributor.getRangeMarker(id)
      // Ids that resolve to nothing or to a non-fold marker skip the event; the renderer cast
      // below is unconditional.
      val foldRegion = rangeMarker as? CustomFoldRegion ?: return@f
      val docRenderer = foldRegion.renderer as DocRenderer
      val item = docRenderer.item
      // Passed as a lambda so the item's inline documentation target is read only when the manager
      // invokes it.
      val navigateTarget = { item.inlineDocumentationTarget }
      val actualUrl = navigationEvent.url
      val documentationManager = DocumentationManager.getInstance(project)
      documentationManager.navigateInlineLink(actualUrl, navigateTarget)
    }
  }
}
