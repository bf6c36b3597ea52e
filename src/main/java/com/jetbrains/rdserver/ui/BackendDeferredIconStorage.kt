/*
 * Hands out one DeferredIconModel per deferred icon id and tells remote clients when an id is no
 * longer backed by anything. storage maps each icon's uniqueId to weak references to the icon and
 * its model, so it keeps neither alive. getOrCreateModel reuses a live model or builds a new one
 * and triggers evaluation of the icon. A coroutine started in init wakes every 5 seconds. It
 * drains both reference queues, drops entries whose icon and model are both gone, and fires those
 * ids to every remote client session.
 */
package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.Service
import com.intellij.ui.DeferredIcon
import com.intellij.ui.DeferredIconImpl
import com.intellij.util.getApplication
import com.jetbrains.rd.ide.model.DeferredIconModel
import com.jetbrains.rd.ide.model.shellModel
import com.jetbrains.rd.ui.icons.ProtocolIconModelRegistry
import com.jetbrains.rdserver.core.protocol
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Service
internal class BackendDeferredIconStorage(coroutineScope: CoroutineScope) {

  /**
   * An entry is removed only by collectAndSendReclaimedIds, and only once both its icon and its
   * model have been collected; losing just one of them keeps the entry.
   */
  private val storage: ConcurrentHashMap<Long, DeferredIconData> = ConcurrentHashMap()
  /**
   * Both queues receive the weak references from DeferredIconData once their referents are
   * collected, and they are only drained by the periodic reclaim pass.
   */
  private val modelReferenceQueue = ReferenceQueue<DeferredIconModel>()
  private val iconReferenceQueue = ReferenceQueue<DeferredIcon>()

  init {
    // periodically reclaims ids whose icon and model were both collected
    coroutineScope.launch {
      while (true) {
        delay(5.seconds)
        collectAndSendReclaimedIds()
      }
    }
  }

  /**
   * modelRef is atomic because the model can be collected while the icon lives on, and
   * getOrCreateModel then swaps in a fresh reference from possibly concurrent callers.
   */
  private class DeferredIconData(
    icon: DeferredIconImpl<*>,
    model: DeferredIconModel,
    iconReferenceQueue: ReferenceQueue<DeferredIcon>,
    modelReferenceQueue: ReferenceQueue<DeferredIconModel>,
  ) {
    val iconRef: DeferredIconWeakReference
    val modelRef: AtomicReference<DeferredIconModelWeakReference>

    init {
      iconRef = DeferredIconWeakReference(icon, iconReferenceQueue)
      modelRef = AtomicReference<DeferredIconModelWeakReference>(
        DeferredIconModelWeakReference(
          model,
          modelReferenceQueue
        )
      )
    }
  }

  fun getOrCreateModel(
    icon: DeferredIconImpl<*>,
    registry: ProtocolIconModelRegistry,
  ): DeferredIconModel {
    val data = storage[icon.uniqueId]
    val cachedModel = data?.modelRef?.get()?.get()
    if (cachedModel != null) {
      return cachedModel
    }

    if (LOG.isTraceEnabled()) {
      LOG.trace("Triggering evaluation for deferred icon " + icon.uniqueId)
    }
    icon.triggerEvaluation()
    val newModel = DeferredIconModel(id = icon.uniqueId, icon = registry.createModel(icon.baseIcon))
    // If the entry already exists, computeIfAbsent keeps it, so its icon reference and its current
    // model reference stay; newModel then enters only through the compare-and-set below.
    val storedData = storage.computeIfAbsent(icon.uniqueId) {
      DeferredIconData(
        icon = icon,
        model = newModel,
        iconReferenceQueue = iconReferenceQueue,
        modelReferenceQueue = modelReferenceQueue,
      )
    }
    // replace a collected model reference with the new model unless another one is still alive
    while (true) {
      val ref = storedData.modelRef.get()
      val m = ref.get()
      if (m != null) {
        return m
      }
      val newRef = DeferredIconModelWeakReference(
        instance = newModel,
        queue = modelReferenceQueue,
      )
      // A failed swap means another caller installed its own model in between. The loop rereads
      // and returns that model while it is alive, so concurrent callers for one id end up sharing
      // a single live model.
      if (storedData.modelRef.compareAndSet(ref, newRef)) {
        return newModel
      }
    }
  }

  /**
   * The id is copied at construction because once the referent is collected get() returns null,
   * and the reclaim pass could no longer learn which entry the dequeued reference belonged to.
   */
  private class DeferredIconWeakReference(instance: DeferredIconImpl<*>, queue: ReferenceQueue<DeferredIcon>) :
    WeakReference<DeferredIcon>(instance, queue) {

    val id: Long = instance.uniqueId
  }

  private class DeferredIconModelWeakReference(instance: DeferredIconModel, queue: ReferenceQueue<DeferredIconModel>) :
    WeakReference<DeferredIconModel>(instance, queue) {

    val id: Long = instance.id
  }

  private fun collectAndSendReclaimedIds() {
    val idsToCheck = ArrayList<Long>()

    while (true) {
      val reference = iconReferenceQueue.poll() ?: break
      idsToCheck.add((reference as DeferredIconWeakReference).id)
    }

    while (true) {
      val reference = modelReferenceQueue.poll() ?: break
      idsToCheck.add((reference as DeferredIconModelWeakReference).id)
    }


    if (idsToCheck.isEmpty()) return

    val idsToReclaim = ArrayList<Long>()
    for (id in idsToCheck) {
      // The same id can be queued from both queues. For example, when icon and model are both
      // collected, id 7 appears twice: the first pass removes the entry and the second finds
      // nothing and skips it.
      val data = storage[id] ?: continue
      val icon = data.iconRef.get()
      // A live icon can still get a new model through getOrCreateModel, so the id must stay
      // reserved.
      if (icon != null) continue

      val model = data.modelRef.get()?.get()
      if (model != null) continue

      // delete only if both model and icon were gc'ed
      storage.remove(id)
      idsToReclaim.add(id)
    }

    if (idsToReclaim.isEmpty()) return

    // One array is built and the same ids are fired to every remote session.
    val reclaimedIdsArray = idsToReclaim.toLongArray()

    for (session in ClientSessionsUtil.sessions(getApplication(), ClientKind.REMOTE)) {
      if (LOG.isTraceEnabled) {
        LOG.trace("Firing reclaimed deferred icon (" + idsToReclaim + ") to client " + session.clientId)
      }
      session.protocol.shellModel.deferredIconsReclaimed.fire(reclaimedIdsArray)
    }
  }
}
