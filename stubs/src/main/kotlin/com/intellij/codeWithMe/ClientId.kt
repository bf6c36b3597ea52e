// Stand-in for the IDE platform: the id of the client on whose behalf the current code runs.
package com.intellij.codeWithMe

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CopyableThreadContextElement
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.ThreadContextElement

data class ClientId(val value: String) {
  override fun toString(): String = value

  companion object {
    private val threadClientId = ThreadLocal<ClientId?>()

    @JvmStatic
    val localId: ClientId = ClientId("Host")

    @JvmStatic
    val currentOrNull: ClientId?
      get() = threadClientId.get()

    @JvmStatic
    val current: ClientId
      get() = threadClientId.get() ?: localId

    @JvmStatic
    val isCurrentlyUnderLocalId: Boolean
      get() = isLocal(current)

    @JvmStatic
    fun isLocal(clientId: ClientId?): Boolean = clientId == null || clientId == localId

    @get:JvmName("isLocalClientId")
    val ClientId.isLocal: Boolean
      get() = isLocal(this)

    @JvmStatic
    fun <T> withClientId(clientId: ClientId?, action: () -> T): T = withExplicitClientId(clientId ?: localId, action)

    @JvmStatic
    fun <T> withExplicitClientId(clientId: ClientId?, action: () -> T): T {
      val old = threadClientId.get()
      threadClientId.set(clientId)
      try {
        return action()
      }
      finally {
        threadClientId.set(old)
      }
    }

    @JvmStatic
    fun coroutineContext(): CoroutineContext = current.asContextElement()

    internal fun swap(clientId: ClientId?): ClientId? = threadClientId.get().also { threadClientId.set(clientId) }
  }
}

val ClientId.isLocal: Boolean
  get() = ClientId.isLocal(this)

class ClientIdContextElement(val clientId: ClientId) : AbstractCoroutineContextElement(Key), ThreadContextElement<ClientId?> {
  companion object Key : CoroutineContext.Key<ClientIdContextElement>

  override fun updateThreadContext(context: CoroutineContext): ClientId? = ClientId.swap(clientId)

  override fun restoreThreadContext(context: CoroutineContext, oldState: ClientId?) {
    ClientId.swap(oldState)
  }

  override fun toString(): String = "ClientId($clientId)"
}

fun ClientId.asContextElement(): CoroutineContext = ClientIdContextElement(this)

/**
 * In the coroutine scopes the host makes: a coroutine launched in one runs under the client id current where it was
 * launched (unless its context names one), as the host carries the caller's context into the work it starts.
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal class LaunchingClientId(private val clientId: ClientId?) : AbstractCoroutineContextElement(Key), CopyableThreadContextElement<ClientId?> {
  companion object Key : CoroutineContext.Key<LaunchingClientId>

  override fun copyForChild(): CopyableThreadContextElement<ClientId?> = LaunchingClientId(ClientId.currentOrNull)

  override fun mergeForChild(overwritingElement: CoroutineContext.Element): CoroutineContext = overwritingElement

  override fun updateThreadContext(context: CoroutineContext): ClientId? = ClientId.swap(clientId)

  override fun restoreThreadContext(context: CoroutineContext, oldState: ClientId?) {
    ClientId.swap(oldState)
  }
}

/** What the host's coroutine scopes carry so that their coroutines run under their launcher's client id. */
internal val launchingClientId: CoroutineContext get() = LaunchingClientId(null)

val CoroutineContext.clientIdContextElement: ClientIdContextElement?
  get() = this[ClientIdContextElement]

fun assertClientIdConsistency(expected: ClientId, place: String) {
  if (ClientId.current != expected) {
    com.intellij.openapi.diagnostic.Logger.getInstance(ClientId::class.java).error("$place: expected client id $expected, but the current one is ${ClientId.current}")
  }
}
