/*
 * Serves two protocol calls from a remote frontend for one client project session: opening a
 * quick-documentation session for an editor offset or a completion item, and building a hover
 * tooltip for a highlight that has a matching fix. Both handlers are registered on the UI thread
 * when the service lifetime starts. Each handler resolves the remote editor, then runs its work in
 * a non-blocking read action that waits for committed documents and smart mode, and completes an
 * RdTask from the UI thread. A quick-doc session keeps a pointer to its documentation target, so
 * later link requests can resolve more documentation from it.
 */
package com.jetbrains.rdserver.quickDoc

import com.intellij.codeInsight.CodeInsightBundle
import com.intellij.codeInsight.completion.NewRdCompletionSupport
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl
import com.intellij.codeInsight.daemon.impl.DaemonTooltipAction
import com.intellij.codeInsight.daemon.impl.ShowIntentionsPass
import com.intellij.codeInsight.daemon.impl.tooltips.TooltipActionProvider
import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.lang.documentation.ide.actions.targetsFromEditor
import com.intellij.model.Pointer
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.TooltipAction
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.documentation.impl.InternalLinkResult
import com.intellij.platform.backend.documentation.impl.computeDocumentationAsync
import com.intellij.platform.backend.documentation.impl.handleLink
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.jetbrains.rd.actions.TooltipActionId
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.HoverTooltip
import com.jetbrains.rd.ide.model.QuickDocElementInfo
import com.jetbrains.rd.ide.model.QuickDocSession
import com.jetbrains.rd.ide.model.RichAttributedStringModel
import com.jetbrains.rd.ide.model.RichAttributedTextModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.quickDocHostModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.ui.intentions.BackendIntentionActionFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlin.time.measureTimedValue

/**
 * Handlers are launched on serviceLifetime, so their registration is tied to this service's
 * lifetime.
 */
class BackendEditorMouseHoverPopupHost(private val session: ClientProjectSession) : LifetimedService() {
  private val project: Project = session.project

  init {
    serviceLifetime.launchOnUi {
      val model = session.protocolModel.quickDocHostModel
      with(model) {
        // The request is destructured into editor id, offset, an ignored third field, and the two
        // completion ids. Blank completion ids select the editor-offset lookup in
        // getQuickDocSession.
        startQuickDocSession.set { lt, (editorId, offset, _, completionRequestId, completionItemId) ->
          val result = RdTask<QuickDocSession?>()
          val editor = BackendEditorHost.getInstance(session.appSession).tryGetOwnRemoteEditor(editorId)
          // An editor this client does not own gets an already-completed null task, so the
          // frontend is not left waiting.
          if (editor == null) return@set RdTask.fromResult(null)
          val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.document)
          if (psiFile == null) return@set RdTask.fromResult(null)
          // The computation is cancelled when the request lifetime ends or the PSI file becomes
          // invalid. It runs only once indexing allows smart mode.
          ReadAction.nonBlocking<QuickDocSession?> {
            val (value, duration) = measureTimedValue { getQuickDocSession(editor, editorId, offset, completionRequestId, completionItemId) }
            if (logger.isDebugEnabled) logger.debug("startQuickDocSession's read action duration: ${duration.inWholeMilliseconds} ms")
            value
          }.withDocumentsCommitted(project)
            .expireWith(lt.createNestedDisposable())
            .expireWhen { !psiFile.isValid }
            .inSmartMode(project)
            .finishOnUiThread(ModalityState.defaultModalityState()) { result.set(it) }
            .submit(AppExecutorUtil.getAppExecutorService())
          // The task is returned while still pending. finishOnUiThread sets its value later.
          result
        }

        // Unlike the quick-doc handler, this one looks up the PSI file inside the read action and
        // expires when the editor is disposed.
        calcHoverTooltip.set { lt, request ->
          val result = RdTask<HoverTooltip?>()
          val editor = BackendEditorHost.getInstance(session.appSession).tryGetOwnRemoteEditor(request.editorId)
          if (editor == null) return@set RdTask.fromResult(null)
          ReadAction.nonBlocking<HoverTooltip?> {
            // A document without a PSI file yields a null tooltip instead of an error.
            val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return@nonBlocking null
            val (value, duration) = measureTimedValue { getHoverTooltip(editor, psiFile, request.offset) }
            if (logger.isDebugEnabled) logger.debug("calcHoverTooltip's read action duration: ${duration.inWholeMilliseconds} ms")
            value
          }.withDocumentsCommitted(project)
            .expireWith(lt.createNestedDisposable())
            .expireWhen { editor.isDisposed }
            .inSmartMode(project)
            .finishOnUiThread(ModalityState.defaultModalityState()) { result.set(it) }
            .submit(AppExecutorUtil.getAppExecutorService())
          result
        }
      }
    }
  }

  @RequiresReadLock
  private fun getHoverTooltip(
    editor: Editor,
    psiFile: PsiFile,
    offset: Int,
  ): HoverTooltip? {
    // Each step below can end with null: no highlight at the offset, no highlighter id, no tooltip
    // action, no fix with matching text, or a fix the filter rejects.
    val codeAnalyzer = DaemonCodeAnalyzer.getInstance(project) as DaemonCodeAnalyzerImpl
    val highlightInfo = codeAnalyzer.findHighlightByOffset(editor.document, offset, true) ?: return null
    var tooltipAction: TooltipAction? = null
    // The highlighter id becomes part of the action id, so a highlight without a highlighter
    // cannot produce a tooltip.
    val highlightId = highlightInfo.highlighter?.id ?: return null
    tooltipAction = TooltipActionProvider.calcTooltipAction(highlightInfo, project, editor)
    if (tooltipAction == null) return null
    // For a DaemonTooltipAction, myActionText is the text compared against fix texts below. For
    // other actions, text serves both for matching and for display.
    val actionText = if (tooltipAction is DaemonTooltipAction) tooltipAction.myActionText else tooltipAction.text
    val actions = ShowIntentionsPass.getAvailableFixes(editor, psiFile, -1, offset)
    // Fixes are matched only by their text. If several fixes share that text, the first one in the
    // list is used.
    val action = actions.find { it.action.text == actionText }?.action
    if (action == null ||
        !BackendIntentionActionFilter.acceptErrorFix(action, session)) {
      return null
    }
    // The id pairs the action text with the highlighter id, which ties the tooltip action to this
    // particular highlight.
    val actionId = TooltipActionId(actionText, highlightId).toActionId()
    return HoverTooltip(actionId, tooltipAction.text)
  }

  private fun getQuickDocSession(
    editor: Editor,
    editorId: TextControlId,
    offset: Int,
    completionRequestId: String,
    completionItemId: String,
  ): QuickDocSession? {
    val targets: List<DocumentationTarget>?
    targets = if (completionRequestId.isNotEmpty() && completionItemId.isNotEmpty() && NewRdCompletionSupport.isFrontendRdCompletionOn(editor)) {
      ApplicationManager.getApplication().service<BackendCompletionDocumentationService>()
        .targets(project, editor, completionRequestId, completionItemId)
    }
    else {
      targetsFromEditor(project, editor, offset)
    }

    // Only the first target is used. A null or empty list gives no session.
    val target = targets?.firstOrNull()
    return if (target != null) {
      // A pointer, rather than the target itself, is captured by the link handler, which runs in
      // later, separate read actions.
      val targetPtr = target.createPointer()
      // The suspend computation is run blocking inside the read action, under the current
      // ClientId, so the work is attributed to the requesting client.
      val infoBlocking = runBlockingCancellable {
        withContext(ClientId.current.asContextElement()) {
          computeQuickDocElementInfo(this, targetPtr, target.computePresentation())
        }
      } ?: return null
      val quickDocSession = QuickDocSession(infoBlocking, editorId)
      // Each link the frontend follows is resolved against the original target pointer in its own
      // non-blocking read action.
      quickDocSession.fetchInfoByLink.set { lt, url ->
        val rdTask = RdTask<QuickDocElementInfo>()
        ReadAction.nonBlocking<QuickDocElementInfo?> {
          runBlockingCancellable {
            withContext(ClientId.current.asContextElement()) {
              // Only an InternalLinkResult.Request produces new info. Any other result leaves
              // null, which the UI callback replaces with the fallback text.
              val result = handleLink(targetPtr, url)
              (result as? InternalLinkResult.Request)?.let { internalResult ->
                computeQuickDocElementInfo(
                  this,
                  internalResult.request.targetPointer,
                  internalResult.request.presentation
                )
              }
            }
          }
        }
          .withDocumentsCommitted(project)
          .expireWith(lt.createNestedDisposable())
          .inSmartMode(project)
          .finishOnUiThread(ModalityState.defaultModalityState()) {
            // The task always completes with a value. A missing result becomes a "no
            // documentation" message with every other field null.
            rdTask
              .set(it ?: QuickDocElementInfo(getRichText(NO_DOCUMENTATION_TEXT), null, null, null, null, null))
          }
          .submit(AppExecutorUtil.getAppExecutorService())
        rdTask
      }
      quickDocSession
    }
    else {
      null
    }
  }

  /**
   * Awaits the asynchronous documentation for the pointer. A null result or null HTML gives null.
   * Only the location text and icon come from the presentation; the other fields are null.
   */
  internal suspend fun computeQuickDocElementInfo(
    scope: CoroutineScope, targetPointer: Pointer<out DocumentationTarget>,
    presentation: TargetPresentation?,
  ): QuickDocElementInfo? {
    val html = computeDocumentationAsync(scope, targetPointer).await()?.html ?: return null
    val richText = getRichText(html)
    return QuickDocElementInfo(richText, null, null, null, presentation?.locationText, presentation?.locationIcon?.toModel())
  }

  /**
   * The whole text becomes one segment with null attributes, so the HTML is passed through
   * unchanged.
   */
  private fun getRichText(text: String) = RichAttributedTextModel(listOf(RichAttributedStringModel(null, text)))

  /**
   * The message is looked up once, when the service is constructed.
   */
  private val NO_DOCUMENTATION_TEXT: String = CodeInsightBundle.message("no.documentation.found")
}
