/*
 * Mirrors one document's backend range markers into the protocol markup model by turning each
 * marker into a HighlighterElement and firing batched add, update and remove events. While the
 * suppressor reports suppression, changes are only queued in the storage. When suppression is
 * released, the init handler flushes the queues under a write-intent read action. The storage maps
 * markers to ids and back, and decides whether a marker is new or already known.
 * recoverMarkupState resends every registered marker by removing and then re-adding them in
 * suppressed chunks.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.model.HighlighterElement
import com.jetbrains.rd.ide.model.HighlighterIdList
import com.jetbrains.rd.ide.model.HighlighterList
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdMarkupModel

open class BackendMarkupModelContributor(
  val appSession: ClientAppSession,
  val projectSession: ClientProjectSession?,
  val document: Document,
  private val documentSynchronizer: DocumentSynchronizer,
  val suppressor: BackendMarkupSuppressor,
  val protocolMarkupModel: RdMarkupModel,
  val storage: BackendRangeMarkerStorage
) {

  init {
    // Registered once here, this handler runs on each transition of the suppressor to released, so
    // queued changes are sent as soon as the last suppression ends.
    suppressor.onRelease {
      WriteIntentReadAction.run {
        flushRangeMarkers()
      }
    }
  }

  val project: Project?
    get() = projectSession?.project

  internal fun addOrUpdateRangeMarkers(rangeMarkers: Iterable<RangeMarker>) {
    // Validity is not checked while queuing; queued markers come back through this method during a
    // flush, when suppression is off, and are checked then.
    if (suppressor.shouldSuppress()) {
      val puts = rangeMarkers
      puts.forEach {
        it as RangeMarkerEx
        when (storage.contains(it)) {
          false -> storage.queueAdd(it)
          true -> storage.queueUpdate(it)
        }
      }
      return
    }
    val toAdd = arrayListOf<HighlighterElement>()
    val toUpdate = arrayListOf<HighlighterElement>()
    val toRemove = arrayListOf<Long>()
    rangeMarkers.forEach {
      if (!it.isValid) return@forEach
      it as RangeMarkerEx
      when (storage.contains(it)) {
        false -> {
          // The marker is registered before createElement, so its id already exists while the
          // element is built. If no element results, the registration is undone and nothing is
          // sent.
          storage.add(it)
          val markupElement = createElement(it)
          if (markupElement == null) {
            storage.remove(it)
          }
          else toAdd.add(markupElement)
        }
        true -> {
          val model = createElement(it)
          if (model != null) {
            toUpdate.add(model)
          }
          else {
            // A known marker that no longer yields an element is dropped from storage and reported
            // as removed, provided storage returned an id for it.
            storage.remove(it)?.also(toRemove::add)
          }
        }
      }
    }
    // Each call fires at most three events, one per non-empty list.
    if (toAdd.isNotEmpty()) {
      protocolMarkupModel.highlightersAdded.fire(HighlighterList(toAdd))
    }
    if (toUpdate.isNotEmpty()) {
      protocolMarkupModel.highlightersUpdated.fire(HighlighterList(toUpdate))
    }
    if (toRemove.isNotEmpty()) {
      protocolMarkupModel.highlightersRemoved.fire(HighlighterIdList(toRemove))
    }
  }

  fun removeRangeMarkers(rangeMarkers: Iterable<RangeMarker>) {
    if (suppressor.shouldSuppress()) {
      val puts = rangeMarkers
      puts.forEach {
        it as RangeMarkerEx
        storage.queueRemove(it)
      }
      return
    }
    // mapNotNull drops markers that storage does not know, so unregistered markers produce no
    // removal event.
    val rangeMarkerList = rangeMarkers.mapNotNull {
      it as RangeMarkerEx
      storage.remove(it)
    }
    if (rangeMarkerList.isNotEmpty()) {
      protocolMarkupModel.highlightersRemoved.fire(HighlighterIdList(rangeMarkerList))
    }
  }

  private fun flushRangeMarkers() {
    // Removals are sent first, then additions, then updates.
    removeRangeMarkers(storage.flushPendingToRemove())
    addOrUpdateRangeMarkers(storage.flushPendingToAdd())
    addOrUpdateRangeMarkers(storage.flushPendingToUpdate())
  }

  fun recoverMarkupState() {
    val allRangeMarkers = storage.getAllRegistered()
    // The removals run before the re-additions, so every marker is unknown again and goes out as a
    // fresh add. Changes are queued and flushed every CHUNK_SIZE markers.
    performBulkOperation(allRangeMarkers) { removeRangeMarkers(listOf(it)) }
    performBulkOperation(allRangeMarkers) { addOrUpdateRangeMarkers(listOf(it)) }
  }

  val documentVersion: RdDocumentVersion
    get() = documentSynchronizer.version as RdDocumentVersion

  fun createElement(rangeMarker: RangeMarkerEx): HighlighterElement? {
    // The first creator whose accept returns true builds the model. If no creator accepts, or the
    // chosen one returns null, the marker gets no element.
    val modelBuilder = BackendRangeMarkerModelCreator.EP_NAME.findFirstSafe { it.accept(rangeMarker, this) } ?: return null
    val document = modelBuilder.createModel(rangeMarker, this) ?: return null
    // A failing provider is logged and contributes no extensions, so the element is still built.
    val extensions = BackendHighlighterExtensionsProvider.EP_NAME.extensions.flatMap { provider ->
      try {
        provider.getExtensions(appSession, rangeMarker, this, document)
      } catch (t: Throwable) {
        logger.error(t)
        emptyList()
      }
    }
    return HighlighterElement(document, extensions)
  }

  fun <T : MarkupModelExtension> getExtension(key: Key<T>): T? {
    // Extensions are matched on the key's string form, and a match of another type yields null
    // through the safe cast.
    return protocolMarkupModel.extensions.firstOrNull { it.key == key.toString() } as? T
  }

  fun getRangeMarker(id: Long): RangeMarkerEx? = storage[id]

  fun getRangeMarkerId(rangeMarker: RangeMarkerEx): Long? = storage[rangeMarker]
}
