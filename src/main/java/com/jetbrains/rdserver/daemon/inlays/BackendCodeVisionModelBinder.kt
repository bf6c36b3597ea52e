/*
 * Keeps the contributor's range markers in step with the editor's code vision lenses. For an
 * editor contributor whose editor has a project and a lens context, it first pushes the currently
 * valid lens markers at once. It then registers a listener that queues add and remove events into
 * a two-second debounced batcher. Each batch is merged into one removal list and one add-or-update
 * list, which are applied on the EDT inside a write-intent read action. Both the batcher scope and
 * the listener registration are tied to the given lifetime.
 */
package com.jetbrains.rdserver.daemon.inlays

import com.intellij.codeInsight.codeVision.CodeVisionModel
import com.intellij.codeInsight.codeVision.lensContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.util.ui.update.DebouncedUpdates
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.daemon.BackendEditorMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendProtocolMarkupModelExtensionHandler

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.Dispatchers

class BackendCodeVisionModelBinder : BackendProtocolMarkupModelExtensionHandler {

  /**
   * Events hold list snapshots, so the listener's iterables are consumed when the callback fires,
   * not when the batch runs.
   */
  sealed interface LensEvent {
    data class AddOrUpdate(val markers: List<RangeMarker>) : LensEvent
    data class Remove(val markers: List<RangeMarker>) : LensEvent
  }

  override fun consume(
    lifetime: Lifetime,
    extensions: List<MarkupModelExtension>,
    contributor: BackendMarkupModelContributor
  ) {
    // Other contributor kinds have no editor to read lenses from and are ignored.
    if (contributor !is BackendEditorMarkupModelContributor) return
    val editor = contributor.editor
    if (editor.project != null) {
      bind(contributor, lifetime, editor)
    }
  }

  private fun bind(contributor: BackendEditorMarkupModelContributor, lifetime: Lifetime, editor: Editor) {
    // Editors without a lens context get no binding at all.
    val lensContext = editor.lensContext ?: return
    // Lens changes are collected for a while and applied together on the EDT
    val updates = DebouncedUpdates.forScope<LensEvent>(
      lifetime.coroutineScope,
      "BackendCodeVisionModelBinder",
      2000.milliseconds
    ).withContext(Dispatchers.EDT).runBatched { events ->
      val toAddOrUpdate = mutableListOf<RangeMarker>()
      // Events are merged in arrival order into two lists, so a marker added and removed
      // within one batch ends up only in the list of its last event.
      val toRemove = mutableListOf<RangeMarker>()
      // Example: AddOrUpdate([m]) followed by Remove([m]) yields toAddOrUpdate=[] and
      // toRemove=[m]; in the reverse order m ends up only in toAddOrUpdate.
      for (event in events) {
        when (event) {
          is LensEvent.AddOrUpdate -> {
            toRemove.removeAll(event.markers)
            // `removeAll` drops every copy, but `addAll` can append a marker again if it arrives
            // in two AddOrUpdate events, so this list may contain duplicates.
            toAddOrUpdate.addAll(event.markers)
          }
          is LensEvent.Remove -> {
            toAddOrUpdate.removeAll(event.markers)
            toRemove.addAll(event.markers)
          }
        }
      }
      // Removals run before additions; a marker is never in both lists.
      WriteIntentReadAction.run {
        contributor.removeRangeMarkers(toRemove)
        contributor.addOrUpdateRangeMarkers(toAddOrUpdate)
      }
    }

    val listener = object : CodeVisionModel.Listener {
      override fun onLensesAddedOrUpdated(lensesMarkers: Iterable<RangeMarker>) {
        updates.queue(LensEvent.AddOrUpdate(lensesMarkers.toList()))
      }

      override fun onLensesRemoved(lensesMarkers: Iterable<RangeMarker>) {
        updates.queue(LensEvent.Remove(lensesMarkers.toList()))
      }
    }
    // Sends lenses that already exist before the listener is attached, bypassing the debounce;
    // only later changes go through the batcher.
    contributor.addOrUpdateRangeMarkers(lensContext.validResult.asIterable())
    // The listener is removed when the lifetime ends, after which no more events are queued.
    lensContext.codeVisionModel.addCodeVisionListener(lifetime, listener)
  }
}
