/*
 * Receives request sets that the client sends through the request/response protocol model and runs
 * them one set at a time. Each request is recorded as a patch-engine change. Each outcome becomes
 * a success, retry, failure or no-editor response, and it is fired back on the same model. A mutex
 * in the companion object serializes every set across all sessions. A last-processed request id
 * lets callers suspend in awaitRequest until a given request is done. A retry timestamp with a
 * generation makes single requests carrying an older timestamp get skipped.
 */
package com.jetbrains.rdserver.requests

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.ActivityTracker
import com.intellij.ide.IdleTracker
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.rd.util.adviseSuspendPreserveClientId
import com.intellij.openapi.rd.util.setSuspend
import com.intellij.remoteDev.tracing.RequestTelemetryData
import com.intellij.remoteDev.tracing.currentTimeWithAdjustment
import com.intellij.remoteDev.tracing.rdctTracer
import com.intellij.util.application
import com.intellij.util.ExceptionUtil
import com.intellij.util.SmartList
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.ide.model.DocumentsOperationModel
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdNoEditorFoundResponse
import com.jetbrains.rd.ide.model.RdRequestHolder
import com.jetbrains.rd.ide.model.RdRequests
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.RdResponses
import com.jetbrains.rd.ide.model.RdRetryResponse
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.RequestResponseModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rd.ide.requests.PatchEngineFailedException
import com.jetbrains.rd.ide.requests.PatchEngineRecentlyRemovedEditorException
import com.jetbrains.rd.ide.requests.PatchEngineRetryException
import com.jetbrains.rd.ide.requests.PatchEngineRetryTimestampWithGeneration
import com.jetbrains.rd.ide.requests.fromModel
import com.jetbrains.rd.ide.requests.recordChanges
import com.jetbrains.rd.protocol.AppExtListener
import com.jetbrains.rd.tracing.getRemoteContext
import com.jetbrains.rd.tracing.getTelemetryMap
import com.jetbrains.rd.tracing.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.coroutines.asCoroutineDispatcher
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.daemon.BackendMarkupSuppressors
import com.jetbrains.rdserver.rdPatchHandlers.BackendRdPatchContext
import com.jetbrains.rdserver.rdPatchHandlers.BackendRdPatchHandlerRegistry
import io.opentelemetry.api.trace.SpanKind
import io.opentelemetry.context.Context
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private val logger = logger<BackendAsyncRequestExecutor>()

/**
 * Produces the request's simple class name and its id, for example "ClassName#42", for trace and
 * error text.
 */
private fun RdRequestHolder.debugString(): String = "${request::class.simpleName}#$requestId"

class BackendAsyncRequestExecutor(private val session: ClientAppSession) {

  companion object {
    /**
     * Throws if the session has no registered instance of this service, so callers never receive
     * null.
     */
    fun getInstance(session: ClientAppSession): BackendAsyncRequestExecutor =
      session.getService(BackendAsyncRequestExecutor::class.java) ?: error("Can't find service for $session")

    /**
     * Lives in the companion, so one lock is shared by every session's executor and no two request
     * sets ever run at the same time.
     */
    private val mutex = Mutex()
  }

  /**
   * Binds the session's executor to each newly created request/response model, for the lifetime
   * that the extension supplies.
   */
  class MyModelListener : AppExtListener<DocumentsOperationModel, RequestResponseModel> {
    override fun extensionCreated(lifetime: Lifetime,
                                  session: ClientAppSession,
                                  parent: DocumentsOperationModel,
                                  model: RequestResponseModel) {
      getInstance(session).bindWithModel(lifetime, model)
    }
  }

  /**
   * Guards globalRetryTimestamp, which both the dropAllRequests handler and the single-request
   * path of executeRequests read and replace.
   */
  private val retryTimestampMutex = Mutex()

  /**
   * Starts at -1, so awaitRequest(0) suspends until request 0 has been marked processed.
   */
  private val _lastProcessedRequest = MutableStateFlow(-1L)

  /**
   * Suspends until the request with the given id has been processed on the server
   */
  suspend fun awaitRequest(requestId: Long) {
    // Returns at once if the current value already reaches requestId; otherwise it resumes on the
    // first later assignment that does.
    _lastProcessedRequest.first { lastExecuted -> lastExecuted >= requestId }
  }

  private fun bindWithModel(lifetime: Lifetime, model: RequestResponseModel) {
    // UNDISPATCHED runs the handler in the caller's thread up to its first suspension; the shared
    // mutex then queues the sets behind any set that is still running.
    model.requestsWithTime.adviseSuspendPreserveClientId(lifetime, session.getProtocol().scheduler.asCoroutineDispatcher, CoroutineStart.UNDISPATCHED) { requestSets ->
      mutex.withLock {
        executeRequests(requestSets)
      }
    }

    // Bumping the generation makes single requests that still carry the old retry timestamp
    // compare below the new one, so executeRequests skips them.
    model.dropAllRequests.setSuspend(session.getProtocol().scheduler.asCoroutineDispatcher, CoroutineStart.UNDISPATCHED) { _, _ ->
      retryTimestampMutex.withLock {
        globalRetryTimestamp = globalRetryTimestamp.incrementGeneration()
      }
    }

    // Set only after both handlers are attached, so the client sees the backend as bound only once
    // it can accept requests.
    model.backendBound.set(true)
  }

  /**
   * Waits for pending patches, runs the matching delegate inside a recorded patch and traces it as
   * a server span. It then maps any exception to a response; inBatch changes how retries are
   * answered.
   */
  private suspend fun executeRequest(context: RequestExecutionContext, requestHolder: RdRequestHolder, inBatch: Boolean): RdResponse {
    context.appSession.getEngine().awaitNoPatches()

    val requestDebugString = requestHolder.debugString()

    logger.trace { ">> $requestDebugString" }

    val startExecuteRequest = System.nanoTime()
    val requestTelemetryData = context.requestTelemetryData
    val remoteContext = requestHolder.getRemoteContext()
    return try {
      ActivityTracker.getInstance().inc()
      ApplicationManager.getApplication()?.getServiceIfCreated(IdleTracker::class.java)?.restartIdleTimer()

      // An unknown request type throws here, and the catch-all below turns that into a logged
      // error and a failure response.
      val executorDelegate = BackendAsyncRequestDelegates.getDelegate(requestHolder.request)
                             ?: error("Unknown request: ${requestHolder.request::class.simpleName}::${requestHolder.requestId}")

      val delta = requestTelemetryData.delta
      // Span times are shifted by the client-supplied delta so they line up with the client's
      // clock.
      val spanStartTime = currentTimeWithAdjustment(delta)
      val span = rdctTracer().spanBuilder("backend: ${executorDelegate.description}")
        .setSpanKind(SpanKind.SERVER)
        .setParent(remoteContext)
        .setAttribute("start time", spanStartTime)
        .setStartTimestamp(spanStartTime, TimeUnit.NANOSECONDS)
        .startSpan()
      try {
        val patch = context.appSession.getEngine().recordChanges("Executing request $requestDebugString") {
          executorDelegate.execute(context, this, requestHolder.request)
        }
        val telemetryData = Context.current().with(span).getTelemetryMap().toModel()
        // Marked processed only after the patch has been recorded; the finally block still ends
        // the span on every path.
        _lastProcessedRequest.value = requestHolder.requestId
        RdSuccessResponse(patch, requestHolder.requestId, telemetryData)
      }
      finally {
        val finishTime = currentTimeWithAdjustment(delta)
        span.setAttribute("finish time", finishTime)
        span.setAttribute("delta", delta)
        span.end(finishTime, TimeUnit.NANOSECONDS)
      }
    }
    catch (e: PatchEngineRetryException) {
      // Inside a batch a retry becomes a success without a patch and counts as processed. Alone it
      // advances the global timestamp, returns the new value to the client and leaves the request
      // unprocessed.
      if (inBatch) {
        _lastProcessedRequest.value = requestHolder.requestId
        RdSuccessResponse(null, requestHolder.requestId)
      }
      else {
        RdRetryResponse(e.message, null, incrementGlobalRetryTimestamp().toModel(), requestHolder.requestId)
      }
    }
    catch (e: PatchEngineFailedException) {
      _lastProcessedRequest.value = requestHolder.requestId
      // A recently removed editor gets its own response type; every other engine failure is a
      // generic failure. Both count as processed.
      if (e is PatchEngineRecentlyRemovedEditorException) {
        RdNoEditorFoundResponse(e.message, requestHolder.requestId)
      }
      else {
        RdFailureResponse(e.message, requestHolder.requestId)
      }
    }
    catch (e: Throwable) {
      // Cancellation is answered with a retry and is not marked processed; any other throwable is
      // logged as an error, answered with a failure and marked processed.
      when (e) {
        is ProcessCanceledException,
        is CancellationException -> {
          val excText = ExceptionUtil.getThrowableText(e)
          logger.trace {
            "Request $requestDebugString execution was cancelled, client ${ClientId.current} exception: $excText"
          }
          RdRetryResponse(excText, null, incrementGlobalRetryTimestamp().toModel(), requestHolder.requestId)
        }
        else -> {
          val excText = ExceptionUtil.getThrowableText(e)
          logger.error(e)
          _lastProcessedRequest.value = requestHolder.requestId
          RdFailureResponse(excText, requestHolder.requestId)
        }
      }
    }
    finally {
      // Nanoseconds are divided by 1_000_000.0, so 2_500_000 ns is logged as 2.5 ms.
      logger.trace { "<< $requestDebugString; execution time: ${(System.nanoTime() - startExecuteRequest) / 1_000_000.0}, client: ${ClientId.current}" }
    }
  }

  /**
   * Replaced by incrementGlobalRetryTimestamp and by the dropAllRequests handler.
   */
  private var globalRetryTimestamp = PatchEngineRetryTimestampWithGeneration(0, 0)

  /**
   * RdRequests executions are sequential, w/o concurrent execution
   */
  private suspend fun executeRequests(reqList: RdRequests) {
    val requestTelemetryData = RequestTelemetryData(reqList.timestamp)
    val requests = reqList.requests

    // Must run on the event dispatch thread; an assertion failure here happens before any listener
    // is notified.
    ThreadingAssertions.assertEventDispatchThread()

    // Terminating this definition in the finally block ends the markup suppression and anything
    // else tied to the context lifetime.
    val def = LifetimeDefinition()
    try {
      val requestSetExecutionLifetime = def.lifetime

      val context = RequestExecutionContext(session, requestTelemetryData, requestSetExecutionLifetime)

      // More than one request means batch mode; an empty list falls into the single path, where
      // single() throws.
      val batchMode = requests.size > 1
      val requestId = if (batchMode) "Batch request" else requests.single().debugString()

      val operationPublisher = application.messageBus.syncPublisher(BackendClientOperationListener.TOPIC)
      // Paired with afterClientOperation in the finally block, so listeners see the end even when
      // execution throws.
      operationPublisher.beforeClientOperation(this.session, requestId)
      try {
        BackendMarkupSuppressors.getInstance(context.appSession).globalSuppressor.suppress(context.lifetime, "Suppress while request batch is in execution")
        if (batchMode) {
          val groupExecutionStart = System.nanoTime()
          // Request listeners are notified once per batch, before any request runs; responses keep
          // the request order.
          val result = RdResponses(SmartList<RdResponse>().apply {
            application.messageBus.syncPublisher(BackendRequestsListener.TOPIC).requestExecuted(session, context.lifetime)
            for (request in requests) {
              add(executeRequest(context, request, true))
            }
          }, requestTelemetryData.deltaAdjustedTime())

          logger.trace {
            val executionInfo = "Requests batch size: ${requests.size}, summarized execution time: ${(System.nanoTime() - groupExecutionStart) / 1_000_000.0}"
            executionInfo
          }

          // The whole batch is answered by a single fire, with no retry-timestamp check and no
          // patch-handler update.
          session.getProtocol().documentsOperationModel.requestResponseModel.responsesWithTime.fire(result)
        }
        else {
          val request = requests.single()
          retryTimestampMutex.withLock {
            // A stale request is dropped silently: nothing executes and no response is fired.
            if (request.retryTimestamp.fromModel() >= globalRetryTimestamp) {
              val currentRequestId = request.requestId
              val lastProcessedRequestId = _lastProcessedRequest.value
              // Only logs the out-of-order id; the request still runs.
              if (currentRequestId <= lastProcessedRequestId) {
                logger.error("RequestId: $currentRequestId must be greater than LastProcessedRequestId: $lastProcessedRequestId")
              }
              val response = executeRequest(context, request, false)
              // Patch handlers get the expected item versions only when a single request succeeds
              // with a non-null patch.
              if (response is RdSuccessResponse) {
                response.patch?.let {
                  val patchContext = BackendRdPatchContext(session)
                  BackendRdPatchHandlerRegistry.getInstance().update(it.expectedItemVersions, patchContext)
                }
              }

              session.getProtocol().documentsOperationModel.requestResponseModel.responsesWithTime.fire(
                RdResponses(SmartList(response), requestTelemetryData.deltaAdjustedTime()))
            }
          }

        }
      }
      finally {
        operationPublisher.afterClientOperation(this.session, requestId)
      }
    }
    finally {
      def.terminate()
    }
  }

  /**
   * Advances the timestamp part, stores the result and returns it for the retry response. In the
   * single-request path it runs while executeRequests holds retryTimestampMutex.
   */
  private fun incrementGlobalRetryTimestamp(): PatchEngineRetryTimestampWithGeneration =
    globalRetryTimestamp.incrementTimestamp().also { globalRetryTimestamp = it }
}
