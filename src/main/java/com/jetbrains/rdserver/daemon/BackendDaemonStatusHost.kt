/*
 * Mirrors the IDE highlighting daemon's status into the remote daemon models attached to document
 * markups for one client project session. Daemon start and finish events, and heavy-process start
 * and finish events, push a signal into a shared flow. A coroutine debounces those signals and
 * then, for each guest file editor, reads the editor's traffic-light status under a read action
 * and writes it to every daemon model collected for that editor. Separately, DocumentListener
 * subscribes to each frontend markup's restart signal and sends it to restartDaemon on the service
 * instance of the markup's project session.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.daemon.impl.TestDaemonCodeAnalyzerImpl
import com.intellij.codeInsight.daemon.impl.TrafficLightRenderer
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorMarkupModelImpl
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.util.io.storage.HeavyProcessLatch
import com.jetbrains.rd.ide.document.markups
import com.jetbrains.rd.ide.document.toDebugString
import com.jetbrains.rd.ide.editor.markup
import com.jetbrains.rd.ide.model.BackendDaemonStateEnum
import com.jetbrains.rd.ide.model.BackendHighlightingProgressStateEnum
import com.jetbrains.rd.ide.model.RdDaemonModel
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdMarkupKey
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.ide.model.RdMarkupModelBase
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.platform.client.getProjectSession
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.document.BackendDocumentHostListener
import com.jetbrains.rdserver.fileEditors.GuestFileEditorManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds

class BackendDaemonStatusHost(private val session: ClientProjectSession, coroutineScope: CoroutineScope) {

  /**
   * With a replay of one and DROP_OLDEST, tryEmit always succeeds, and a burst of events collapses
   * into a single pending signal; the Unit value carries no data.
   */
  private val updateStatusEventFlow = MutableSharedFlow<Unit>(1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  /**
   * Non-text file editors are skipped, and the action runs once per daemon model returned for each
   * remaining editor.
   */
  private fun foreachDaemonModel(fileEditors: Collection<FileEditor>, action: (Editor, RdDaemonModel) -> Unit) {
    for (editor in fileEditors) {
      val textEditor = asEditor(editor) ?: continue
      for (model in collectMarkupModelsFor(textEditor)) {
        action(textEditor, model)
      }
    }
  }

  private fun asEditor(fileEditor: FileEditor): Editor? = (fileEditor as? TextEditor)?.editor

  /**
   * The document-level daemon comes first in the result, followed by one daemon per text control
   * that has an RdMarkupModel. The result is empty when the document has no synchronizer.
   */
  private fun collectMarkupModelsFor(editor: Editor): List<RdDaemonModel> {
    val documentHost = BackendDocumentHost.getInstance(session.appSession)
    val documentSynchronizer = documentHost.tryGetSynchronizer(editor.document) ?: return emptyList()
    val documentModel = documentSynchronizer.modelDocument

    // singleOrNull gives null when zero or several markup keys match the editor's project, so the
    // type check below then returns an empty list.
    val documentMarkup = documentModel.markups.filterKeys { it.projectId == editor.project?.rdProjectId }.values.singleOrNull()
    if (documentMarkup !is RdMarkupModel) return emptyList()

    val result = mutableListOf<RdDaemonModel>()

    result.add(documentMarkup.daemon)
    for (textControl in documentModel.textControls.values) {
      // Text controls whose markup has no value yet are skipped.
      val markup = textControl.markup.valueOrNull ?: continue
      if (markup is RdMarkupModel) {
        result.add(markup.daemon)
      }
    }
    return result
  }

  @RequiresBackgroundThread
  private suspend fun updateModelForFileEditor(fileEditor: FileEditor) {
    // The whole update runs inside readAction because it reads editor markup and the synchronized
    // document model.
    ThreadingAssertions.assertBackgroundThread()

    readAction {
      val editor = asEditor(fileEditor)
      // A missing or disposed editor leaves the models unchanged, as do a missing renderer and a
      // null status below.
      if (editor == null || editor.isDisposed) return@readAction

      val markupModel = editor.markupModel as EditorMarkupModelImpl
      val renderer = markupModel.errorStripeRenderer as? TrafficLightRenderer ?: return@readAction

      val status = renderer.daemonCodeAnalyzerStatus ?: return@readAction

      for (daemon in collectMarkupModelsFor(editor)) {
        // The checks are ordered, so suspension wins over disabling, and disabling wins over
        // finished analysis. For example, a status with both reasonWhySuspended and
        // errorAnalyzingFinished set yields SUSPENDED.
        if (status.reasonWhySuspended != null) {
          daemon.state.set(BackendDaemonStateEnum.SUSPENDED)
          daemon.message.set(status.reasonWhySuspended)
          // The message and heavy process type are written only in the suspended and disabled
          // branches. UP_TO_DATE and IN_PROGRESS_LOCAL keep whatever values were set earlier.
          daemon.heavyProcessType.set(status.heavyProcessType?.let { toModel(it) })
        }
        else if (status.reasonWhyDisabled != null) {
          daemon.state.set(BackendDaemonStateEnum.DISABLED)
          daemon.message.set(status.reasonWhyDisabled)
        }
        else if (status.errorAnalyzingFinished) {
          daemon.state.set(BackendDaemonStateEnum.UP_TO_DATE)
        }
        else {
          daemon.state.set(BackendDaemonStateEnum.IN_PROGRESS_LOCAL)
        }
      }
    }
  }

  /**
   * Runs for each document bound on the backend and wires frontend restart requests to the daemon
   * of the matching project.
   */
  internal class DocumentListener : BackendDocumentHostListener {

    override fun documentBound(
      lifetime: Lifetime,
      session: ClientAppSession,
      documentId: RdDocumentId,
      model: RdDocumentModel,
      document: Document,
    ) {
      // The handler receives a lifetime for each markup entry, so the restart subscription below
      // lasts only as long as that markup.
      model.markups.view(lifetime) { markupLifetime, markupKey, rdMarkupModel ->
        onMarkupAdded(markupLifetime, rdMarkupModel, documentId, markupKey, session, document)
      }
    }

    private fun onMarkupAdded(markupLifetime: Lifetime, rdMarkupModel: RdMarkupModelBase, documentId: RdDocumentId, markupKey: RdMarkupKey, session: ClientAppSession, document: Document) {
      // Only frontend RdMarkupModel instances carry a daemon model with a restart signal.
      if (rdMarkupModel !is RdMarkupModel) {
        if (LOG.isDebugEnabled) LOG.debug("No frontend markup model for ${documentId.toDebugString()}")
        return
      }

      // The markup key's project id selects the project session, whose own service instance then
      // performs the restart.
      val projectSession = session.getProjectSession(markupKey.projectId)
      if (projectSession == null) {
        if (LOG.isDebugEnabled) LOG.debug("No project session for ${markupKey.projectId}")
        return
      }

      rdMarkupModel.daemon.restart.advise(markupLifetime) {
        getInstance(projectSession).restartDaemon(document, "BackendDaemonStatusHost.DocumentListener.onMarkupAdded")
      }
    }
  }

  private fun restartDaemon(document: Document, reason: Any) {
    val project = session.project
    val psiDocumentManager = PsiDocumentManager.getInstance(project)
    // Documents without a PSI file are ignored.
    val sourcePsiFile = psiDocumentManager.getPsiFile(document) ?: return
    val daemon = DaemonCodeAnalyzer.getInstance(project)
    if (application.isUnitTestMode) {
      // in unit test mode, run the highlighting passes synchronously
      psiDocumentManager.commitDocument(document)
      val textEditor = FileEditorManager.getInstance(project).getSelectedEditor(sourcePsiFile.virtualFile) as TextEditor
      TestDaemonCodeAnalyzerImpl(project).runPasses(sourcePsiFile, document, textEditor, IntArray(0), false, true, null)
    }
    else {
      daemon.restart(sourcePsiFile, reason)
    }
  }

  init {
    // collectLatest cancels an update walk that is still running when a newer debounced signal
    // arrives, so only the latest walk over the editors completes.
    coroutineScope.launch {
      updateStatusEventFlow.debounce(300.milliseconds).collectLatest {
        // Every guest editor is refreshed, not only the editors named in the triggering event.
        for (fileEditor in GuestFileEditorManager.getInstance(session).getAllEditors()) {
          updateModelForFileEditor(fileEditor)
        }
      }
    }

    // The bus connection is disposed together with the session.
    session.project.messageBus.connect(session as Disposable).subscribe(DaemonCodeAnalyzer.DAEMON_EVENT_TOPIC, object : DaemonCodeAnalyzer.DaemonListener {
      override fun daemonStarting(fileEditors: Collection<FileEditor>) {
        // The progress state is set at once, while the state and message update waits for the
        // debounced flow.
        foreachDaemonModel(fileEditors) { _, daemon ->
          daemon.highlightingProgressState.set(BackendHighlightingProgressStateEnum.LOCAL_STAGES)
        }
        updateStatusEventFlow.tryEmit(Unit)
      }

      override fun daemonFinished(fileEditors: Collection<FileEditor>) {
        // Finishing switches to the EDT before writing the progress state, and the signal is
        // emitted from there too.
        runInEdt {
          foreachDaemonModel(fileEditors) { _, daemon ->
            daemon.highlightingProgressState.set(BackendHighlightingProgressStateEnum.OFF)
          }
          updateStatusEventFlow.tryEmit(Unit)
        }
      }
    })

    // Starting or finishing a heavy process can change the suspension reason, so each one triggers
    // a refresh.
    HeavyProcessLatch.INSTANCE.addListener(session as Disposable, object : HeavyProcessLatch.HeavyProcessListener {
      override fun processStarted(op: HeavyProcessLatch.Operation) {
        updateStatusEventFlow.tryEmit(Unit)
      }

      override fun processFinished(op: HeavyProcessLatch.Operation) {
        updateStatusEventFlow.tryEmit(Unit)
      }
    })
  }

  companion object {
    private val LOG = logger<BackendDaemonStatusHost>()

    /**
     * Throws IllegalStateException when the session does not provide this service.
     */
    fun getInstance(session: ClientProjectSession): BackendDaemonStatusHost =
      session.getService(BackendDaemonStatusHost::class.java) ?: error("Can't find service for $session")
  }
}
