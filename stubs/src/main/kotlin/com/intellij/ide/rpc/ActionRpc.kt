// Stand-in for the IDE platform: ids by which a frontend refers to backend actions over RPC.
package com.intellij.ide.rpc

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.util.awaitCancellationAndInvoke
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope

data class AnActionId(val id: Long)

private val nextId = AtomicLong()
private val actionsById = ConcurrentHashMap<AnActionId, AnAction>()

/** A new id for this action, known until [coroutineScope] ends. */
fun AnAction.rpcId(coroutineScope: CoroutineScope): AnActionId {
  val id = AnActionId(nextId.incrementAndGet())
  actionsById[id] = this
  coroutineScope.awaitCancellationAndInvoke { actionsById.remove(id) }
  return id
}

/** The action this id was given to, while its scope lives. */
fun AnActionId.findAction(): AnAction? = actionsById[this]
