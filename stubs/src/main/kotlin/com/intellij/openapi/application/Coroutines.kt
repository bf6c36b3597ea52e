// Stand-in for the IDE platform: coroutine dispatchers for the event dispatch thread, and model access helpers.
package com.intellij.openapi.application

import java.awt.EventQueue
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

private object EdtDispatcher : CoroutineDispatcher() {
  /**
   * Ignores any modality state in the context, which the platform's EDT dispatcher obeys.
   */
  override fun dispatch(context: CoroutineContext, block: Runnable) = EventQueue.invokeLater(block)

  override fun toString(): String = "Dispatchers.EDT"
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext get() = EdtDispatcher

@Suppress("UnusedReceiverParameter")
val Dispatchers.UI: CoroutineContext get() = EdtDispatcher

@Suppress("UnusedReceiverParameter")
val Dispatchers.UiWithModelAccess: CoroutineContext get() = EdtDispatcher

class ModalityStateElement(val modalityState: ModalityState) : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<ModalityStateElement>
}

fun ModalityState.asContextElement(): CoroutineContext = ModalityStateElement(this)

suspend fun <T> readAction(action: () -> T): T = ApplicationManager.getApplication().runReadAction(com.intellij.openapi.util.Computable(action))

suspend fun <T> writeAction(action: () -> T): T = ApplicationManager.getApplication().runWriteAction(com.intellij.openapi.util.Computable(action))

suspend fun <T> edtWriteAction(action: () -> T): T = withContext(Dispatchers.EDT) { writeAction(action) }

/** Taking the write-intent lock is a point where a cancelled coroutine stops. */
suspend fun <T> writeIntentReadAction(action: () -> T): T {
  // No write-intent lock is taken, unlike the platform; only cancellation is checked.
  currentCoroutineContext().ensureActive()
  return action()
}

fun <T> runReadActionBlocking(action: () -> T): T = ApplicationManager.getApplication().runReadAction(com.intellij.openapi.util.Computable(action))

/** Runs at once on the event dispatch thread, else later on it. */
fun runInEdt(modalityState: ModalityState? = null, runnable: () -> Unit) {
  val app = ApplicationManager.getApplication()
  if (app.isDispatchThread) runnable() else app.invokeLater(runnable, modalityState ?: ModalityState.defaultModalityState())
}

fun invokeLater(modalityState: ModalityState? = null, runnable: () -> Unit) {
  ApplicationManager.getApplication().invokeLater(runnable, modalityState ?: ModalityState.defaultModalityState())
}


/** Whether editors are shared through the newer editor model; off here, so editors are synchronized through patches. */
val isRhizomeAdEnabled: Boolean get() = System.getProperty("idea.editor.rhizome.ad").toBoolean()
