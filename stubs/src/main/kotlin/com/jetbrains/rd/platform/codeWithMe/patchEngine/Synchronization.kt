// Stand-in for the protocol library's IDE integration: the patch engine state a coroutine must wait for.
package com.jetbrains.rd.platform.codeWithMe.patchEngine

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Put into a coroutine's context by code that queued request [lastQueuedRequest] and needs it done first. */
class PatchEngineSynchronizationData(val lastQueuedRequest: Long) : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<PatchEngineSynchronizationData>
}

fun getPatchEngineSynchronizationData(context: CoroutineContext): PatchEngineSynchronizationData? = context[PatchEngineSynchronizationData]
