// Stand-in for the protocol library's IDE integration: coroutines bound to lifetimes, suspending handlers, session lifetimes.
package com.intellij.openapi.rd.util

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.jetbrains.rd.framework.IRdEndpoint
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.threading.coroutines.launch
import java.awt.EventQueue
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

private fun uiContext(): CoroutineContext = Dispatchers.EDT + ModalityState.any().asContextElement()

fun Lifetime.launchOnUi(start: CoroutineStart = CoroutineStart.DEFAULT, action: suspend CoroutineScope.() -> Unit): Job =
  launch(uiContext(), start, action)

/** Runs at once when already on the event dispatch thread. */
fun Lifetime.launchOnUiAllowInlining(action: suspend CoroutineScope.() -> Unit): Job =
  launch(uiContext(), if (EventQueue.isDispatchThread()) CoroutineStart.UNDISPATCHED else CoroutineStart.DEFAULT, action)

fun Lifetime.launchBackground(action: suspend CoroutineScope.() -> Unit): Job =
  launch(Dispatchers.Default, CoroutineStart.DEFAULT, action)

suspend fun <T> withUiContext(action: suspend CoroutineScope.() -> T): T = withContext(uiContext(), action)

/** Each value is handled in a coroutine of [lifetime] on [context]. */
fun <T> ISource<T>.adviseSuspend(lifetime: Lifetime, context: CoroutineContext, handler: suspend (T) -> Unit) =
  advise(lifetime) { value -> lifetime.launch(context) { handler(value) } }

/** As [adviseSuspend], under the client id that was current when advised. */
fun <T> ISource<T>.adviseSuspendPreserveClientId(lifetime: Lifetime, context: CoroutineContext, start: CoroutineStart = CoroutineStart.DEFAULT,
                                                 handler: suspend (T) -> Unit) {
  val clientId = ClientId.current
  advise(lifetime) { value -> lifetime.launch(context + clientId.asContextElement(), start) { handler(value) } }
}

/** The member of the same name answers calls; this form is the one the IDE's helpers import. */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun <TReq, TRes> IRdEndpoint<TReq, TRes>.setSuspend(context: CoroutineContext = EmptyCoroutineContext, handler: suspend (Lifetime, TReq) -> TRes) =
  setSuspend(context, CoroutineStart.DEFAULT, handler)

/** The handler runs under the client id that was current when it was set. */
fun <TReq, TRes> IRdEndpoint<TReq, TRes>.setSuspendPreserveClientId(context: CoroutineContext = EmptyCoroutineContext,
                                                                    change: suspend (Lifetime, TReq) -> TRes) =
  setSuspend(context + ClientId.current.asContextElement(), CoroutineStart.DEFAULT, change)

fun <TReq, TRes> IRdEndpoint<TReq, TRes>.setSuspendPreserveClientId(change: suspend (Lifetime, TReq) -> TRes) =
  setSuspendPreserveClientId(EmptyCoroutineContext, change)

private val LIFETIME_KEY = Key.create<Lifetime>("rd.component.lifetime")

/** Ends when the container (a session, a project, the application) is disposed. */
val ComponentManager.lifetime: Lifetime
  get() = synchronized(this) { getUserData(LIFETIME_KEY) ?: createLifetime().also { putUserData(LIFETIME_KEY, it) } }

@JvmName("lifetimeOf")
fun ComponentManager.getLifetime(): Lifetime = lifetime

/** A property stored in the holder's user data; [default] gives its value until one is set. */
fun <R : UserDataHolder, T> userData(default: (R) -> T? = { null }): ReadWriteProperty<R, T?> = object : ReadWriteProperty<R, T?> {
  private var key: Key<T>? = null

  private fun key(property: KProperty<*>): Key<T> = key ?: Key.create<T>(property.name).also { key = it }

  override fun getValue(thisRef: R, property: KProperty<*>): T? = thisRef.getUserData(key(property)) ?: default(thisRef)

  override fun setValue(thisRef: R, property: KProperty<*>, value: T?) = thisRef.putUserData(key(property), value)
}
