/*
 * Keeps a two-way map between one document's range markers and their ids, plus add, update and
 * remove queues that a caller drains in batches through the flush methods. Queue operations cancel
 * each other: removing a pending add just drops it, and updates are skipped while an add or remove
 * is pending. Each registered marker can get a nested lifetime that ends when the marker is
 * removed.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.concurrency.ConcurrentCollectionFactory
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap
import it.unimi.dsi.fastutil.objects.Object2LongMaps
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap

class BackendRangeMarkerStorage(private val lifetime: Lifetime,
                                private val document: Document,
                                private val markupKindDebugName: String) {

    companion object {
        private val logger = logger<BackendRangeMarkerStorage>()

        /**
         * Sentinel for an absent id; it is also the default that range2Id returns, so a real
         * marker must never use it.
         */
        private const val NOT_FOUND = -1L
    }

    private val id2Range = Long2ObjectMaps.synchronize(Long2ObjectOpenHashMap<RangeMarkerEx>())
    private val range2Id = Object2LongMaps.synchronize(Object2LongOpenHashMap<RangeMarkerEx>()
        .apply { defaultReturnValue(NOT_FOUND) })

    private val range2Lifetime = ConcurrentHashMap<RangeMarker, LifetimeDefinition>()
    private val queuedAdd = Collections.synchronizedSet(LinkedHashSet<RangeMarkerEx>())
    private val queuedUpdate = ConcurrentCollectionFactory.createConcurrentSet<RangeMarkerEx>()
    private val queuedRemove = ConcurrentCollectionFactory.createConcurrentSet<RangeMarkerEx>()

    /**
     * Logs an error and returns false for a marker from another document; every public mutator
     * returns early on false, so such markers are ignored.
     */
    private fun checkDocument(rangeMarker: RangeMarkerEx): Boolean {
        if (rangeMarker.document != document) {
            logger.error("RangeMarker doesn't belong to the document. Document:$document, rangeMarker:${rangeMarker}")
            return false
        }
        return true
    }

    fun add(rangeMarker: RangeMarkerEx) {
        if (!checkDocument(rangeMarker)) return

        if (logger.isTraceEnabled) {
            logger.trace("[${markupKindDebugName} for ${document}] add range marker: ${rangeMarker} (@${rangeMarker.hashCode()})")
        }
        val id = rangeMarker.id
        // An id of -1 would read back as absent from range2Id.
        logger.assertTrue(id != NOT_FOUND) {
            "Using of reserved RangeMarker id"
        }

        id2Range[id] = rangeMarker
        range2Id[rangeMarker] = id
    }

    operator fun get(id: Long): RangeMarkerEx? {
        return id2Range[id]
    }

    /**
     * Example: a registered marker with id 42 gives 42; for an unknown marker getLong returns -1,
     * which becomes null.
     */
    operator fun get(rangeMarker: RangeMarkerEx): Long? {
        return range2Id.getLong(rangeMarker).takeIf { it != NOT_FOUND }
    }

    fun remove(rangeMarker: RangeMarkerEx): Long? {
        if (!checkDocument(rangeMarker)) return null

        if (logger.isTraceEnabled) {
            logger.trace("[${markupKindDebugName} for ${document}] remove range marker: ${rangeMarker} (@${rangeMarker.hashCode()})")
        }

        // A marker still waiting in the add queue was never registered, so it is dropped from the
        // queue and no id is returned.
        if (queuedAdd.remove(rangeMarker)) return null

        queuedUpdate.remove(rangeMarker)
        val id = range2Id.removeLong(rangeMarker).takeIf { it != NOT_FOUND } ?: return null

        id2Range.remove(id)
        // Ends the marker's lifetime, if getLifetime created one, so anything bound to it is
        // cleaned up.
        val lifetime = range2Lifetime.remove(rangeMarker)
        lifetime?.terminate()

        return id
    }

    /**
     * Lazily creates a lifetime nested in the storage's lifetime, so it ends either on remove or
     * when the storage lifetime ends. Unregistered markers get an already terminated lifetime.
     */
    fun getLifetime(rangeMarker: RangeMarkerEx): Lifetime {
        return if (!checkDocument(rangeMarker) || rangeMarker !in range2Id) {
            logger.error("Trying get lifetime for highlighter not in storage")
            Lifetime.Terminated
        }
        else {
            range2Lifetime.getOrPut(rangeMarker) {
                lifetime.createNested()
            }
        }
    }

    /**
     * Returns a snapshot in the order the markers were queued, then empties the queue.
     */
    fun flushPendingToAdd(): List<RangeMarkerEx> {
        val result = queuedAdd.toList()
        queuedAdd.clear()
        return result
    }

    fun flushPendingToRemove(): List<RangeMarkerEx> {
        val result = queuedRemove.toList()
        queuedRemove.clear()
        return result
    }

    fun flushPendingToUpdate(): List<RangeMarkerEx> {
        val result = queuedUpdate.toList()
        queuedUpdate.clear()
        return result
    }

    operator fun contains(rangeMarker: RangeMarkerEx): Boolean {
        return rangeMarker in range2Id
    }

    fun queueAdd(rangeMarker: RangeMarkerEx) {
        if (!checkDocument(rangeMarker)) return

        queuedAdd += rangeMarker
    }

    fun queueRemove(rangeMarker: RangeMarkerEx) {
        if (!checkDocument(rangeMarker)) return
        if (queuedAdd.remove(rangeMarker)) return

        queuedUpdate -= rangeMarker
        queuedRemove += rangeMarker
    }

    fun queueUpdate(rangeMarker: RangeMarkerEx) {
        if (!checkDocument(rangeMarker)) return
        // Pending adds already carry the current state and pending removals override it, so no
        // update is queued in either case.
        if (rangeMarker in queuedAdd) return
        if (rangeMarker in queuedRemove) return

        queuedUpdate += rangeMarker
    }

    fun getAllRegistered(): List<RangeMarkerEx> {
        return id2Range.values.toList()
    }

    fun isEmpty(): Boolean {
        return id2Range.isEmpty() && range2Id.isEmpty() &&
               queuedAdd.isEmpty() && queuedRemove.isEmpty() && queuedUpdate.isEmpty() && range2Lifetime.isEmpty()
    }
}
