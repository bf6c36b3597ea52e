/*
 * Installs handlers for two client diagnostic requests on the contributor's MarkupDiagnostics
 * extension, and does nothing if the contributor lacks that extension. One request returns each
 * registered range marker turned into a protocol element. The other returns the registered marker
 * ids, their count and the contributor's document version. A companion helper reads the debug flag
 * from the same extension.
 */
package com.jetbrains.rdserver.daemon.highlighters.diagnostics

import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.openapi.util.Key
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.HighlighterIdList
import com.jetbrains.rd.ide.model.HighlighterList
import com.jetbrains.rd.ide.model.MarkupDiagnostics
import com.jetbrains.rd.ide.model.MarkupDumpInfo
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendProtocolMarkupModelExtensionHandler

class MarkupDiagnosticsExtensionHandler : BackendProtocolMarkupModelExtensionHandler {
  override fun consume(lifetime: Lifetime, extensions: List<MarkupModelExtension>, contributor: BackendMarkupModelContributor) {
    val diagnostics = contributor.getExtension(KEY) ?: return
    diagnostics.dumpAllHighlighters.set { _, _ ->
      val list = contributor.storage.getAllRegistered().mapNotNull {
        contributor.createElement(it as RangeMarkerEx)
      }
      RdTask.fromResult(HighlighterList(list))
    }
    diagnostics.dumpMarkupInfo.set {_,_ ->
      val markupModelRegisteredHandles = contributor.storage.getAllRegistered().map { (it as RangeMarkerEx).id }
      // The count is the id list size, so it always matches the id list here, unlike the element
      // dump above.
      val result = MarkupDumpInfo(HighlighterIdList(markupModelRegisteredHandles), markupModelRegisteredHandles.size, contributor.documentVersion)
      RdTask.fromResult(result)
    }
  }
  companion object {
    private
    val KEY = Key.create<MarkupDiagnostics>("DIAGNOSTICS_KEY")
    /**
     * Returns false when the extension is absent or its debug flag has no value yet.
     */
    fun isDebugMode (contributor: BackendMarkupModelContributor) = contributor.getExtension(KEY)?.isDebugMode?.valueOrNull ?: false
  }
}
