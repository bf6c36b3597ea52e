package com.jetbrains.rdserver.requests

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.requests.ChangeScope
import java.lang.reflect.ParameterizedType
import java.util.concurrent.ConcurrentHashMap

/**
 * Executes one kind of client request, the one named by its type argument. Changes it makes are
 * pushed to the change scope and go back to the client with the response.
 */
interface BackendRdRequestProcessor<R : RdRequest> {
  companion object {
    val EP_NAME: ExtensionPointName<BackendRdRequestProcessor<RdRequest>> = ExtensionPointName("com.intellij.rdserver.requestProcessor")
  }

  val description: String

  suspend fun execute(context: RequestExecutionContext, changeScope: ChangeScope, request: R)
}

/**
 * Finds the processor for a request by the request's runtime class and caches each match it finds.
 */
object BackendAsyncRequestDelegates {
  /**
   * Keyed by exact request class, so a subclass handled by its parent's processor gets its own
   * entry after the first lookup. Requests with no processor are not cached, so every one of them
   * repeats the scan of extensions.
   */
  private val byRequestClass = ConcurrentHashMap<Class<*>, BackendRdRequestProcessor<RdRequest>>()

  /** The request class a processor takes: the type argument it gives to the first generic type above it. */
  private fun requestClassOf(processor: BackendRdRequestProcessor<*>): Class<*>? =
    generateSequence<Class<*>>(processor.javaClass) { it.superclass }
      .flatMap { sequenceOf(it.genericSuperclass) + it.genericInterfaces }
      .filterIsInstance<ParameterizedType>()
      .firstNotNullOfOrNull { it.actualTypeArguments.singleOrNull() as? Class<*> }

  /** The processor registered for the request's class, or null when there is none. */
  fun getDelegate(request: RdRequest): BackendRdRequestProcessor<RdRequest>? =
    byRequestClass[request.javaClass] ?: BackendRdRequestProcessor.EP_NAME.extensionList
      .firstOrNull { requestClassOf(it)?.isAssignableFrom(request.javaClass) == true }
      ?.also { byRequestClass[request.javaClass] = it }
}
