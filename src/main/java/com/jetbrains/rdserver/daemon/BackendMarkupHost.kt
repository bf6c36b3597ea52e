/*
 * Creates and tracks backend markup model contributors for one client app session, driven by two
 * listeners. When a document is bound, every frontend markup model in that document's markups map
 * gets a document-level contributor, registered under its project id and document. When an editor
 * is bound, the editor's markup model gets an editor-level contributor whose suppressor is a child
 * of the matching document-level contributor's suppressor, so the document path must have run
 * first for that project. Both paths run the extension handlers before marking the protocol model
 * ready. Every registration lives only as long as the lifetime it was added with.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager
import com.intellij.util.SlowOperations
import com.jetbrains.rd.ide.document.markups
import com.jetbrains.rd.ide.document.toDebugString
import com.jetbrains.rd.ide.editor.markup
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdMarkupKey
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.ide.model.RdMarkupModelBase
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.platform.client.getProjectSession
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.document.BackendDocumentHostListener
import com.jetbrains.rdserver.editors.BackendEditorHost.Companion.textControlIdForSession
import com.jetbrains.rdserver.editors.BackendEditorHostListener
import java.util.concurrent.ConcurrentHashMap

/**
 * Obtained per app session through getInstance, so each client session has its own maps.
 */
class BackendMarkupHost(val session: ClientAppSession) {
  /**
   * Outer key is the project id, with null for markup that has no project; inner maps are created
   * on first use and hold at most one contributor per document.
   */
  private val projectIdToMap = HashMap<RdProjectId?, MutableMap<Document, BackendMarkupModelContributor>>()
  /**
   * Filled only by createEditorMarkupContributor.
   */
  private val editorLevelContributors = HashMap<Editor, BackendEditorMarkupModelContributor>()

  fun getContributor(editor: Editor): BackendEditorMarkupModelContributor? =
    editorLevelContributors[editor]

  /**
   * Returns null when either the project id has no map yet or the document has no contributor
   * under it.
   */
  fun getContributor(document: Document, projectId: RdProjectId?): BackendMarkupModelContributor? =
    projectIdToMap[projectId]?.get(document)

  fun getContributor(document: Document, project: Project?): BackendMarkupModelContributor? =
    getContributor(document, project?.rdProjectId)

  /**
   * Suppresses the document-level contributor for this editor's document and project; it does
   * nothing when no contributor is registered.
   */
  fun suppressRangeMarkers(lifetime: Lifetime, editor: Editor, reason: String) {
    getContributor(editor.document, editor.project)?.suppressor?.suppress(lifetime, reason)
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendMarkupHost = session.service()

    private val LOG = Logger.getInstance(BackendMarkupHost::class.java)
  }

  private fun addUniqueDocumentContributor(lifetime: Lifetime, document: Document, projectId: RdProjectId?, contributor: BackendMarkupModelContributor, documentId: RdDocumentId) {
    // The inner map stays in the outer map even after all its entries are removed by their
    // lifetimes.
    val map = projectIdToMap.getOrPut(projectId) { ConcurrentHashMap() }
    // The entry is kept only while the markup model lifetime lives, so a later markup model for
    // the same key can register again.
    map.addUnique(lifetime, document, contributor)
    LOG.trace("Backend markup model contributor created for ${documentId.toDebugString()} (project ${projectId?.value})")
  }

  /**
   * Uses view, so the body runs for each markup entry now present and for each one added later,
   * each with its own lifetime that ends when the entry goes away.
   */
  private fun createDocumentMarkupContributor(lifetime: Lifetime, documentId: RdDocumentId, documentModel: RdDocumentModel, document: Document) {
    documentModel.markups.view(lifetime) { markupModelLifetime: Lifetime, markupKey: RdMarkupKey, protocolMarkupModel: RdMarkupModelBase ->
      WriteIntentReadAction.run {
        // Any step below that finds something missing logs and returns without registering a
        // contributor or setting isReady.
        if (protocolMarkupModel !is RdMarkupModel) {
          LOG.info("No frontend markup model for ${documentId.toDebugString()}")
          return@run
        }

        // The project comes from the markup key, not from the document, so one document can get
        // separate contributors for different projects.
        val projectSession = session.getProjectSession(markupKey.projectId)
        val documentMarkupModel = DocumentMarkupModel.forDocument(document, projectSession?.project, true) as MarkupModelEx?
        if (documentMarkupModel == null) {
          LOG.info("No document markup model for ${documentId.toDebugString()}")
          return@run
        }

        val documentSynchronizer = BackendDocumentHost.getInstance(session).tryGetSynchronizer(documentId)
        if (documentSynchronizer == null) {
          LOG.info("No document synchronizer for ${documentId.toDebugString()}")
          return@run
        }

        // Suppressor and storage are tied to the markup model lifetime, so they end with this
        // markup entry.
        val suppressor = BackendMarkupSuppressors.getInstance(session).createSuppressor(markupModelLifetime)
        val storage = BackendRangeMarkerStorage(markupModelLifetime, document, "document markup")
        val contributor = BackendMarkupModelContributor(session, projectSession, document, documentSynchronizer, suppressor, protocolMarkupModel, storage)
        initMarkupExtensions(markupModelLifetime, protocolMarkupModel, contributor)
        // Registered under markupKey.projectId; createEditorMarkupContributor later looks it up by
        // the editor's project id, so the two must match.
        addUniqueDocumentContributor(markupModelLifetime, document, markupKey.projectId, contributor, documentId)
        // Readiness is set last, after extensions are initialized and the contributor is
        // registered.
        protocolMarkupModel.isReady.set(true)
      }
    }
  }

  private fun createEditorMarkupContributor(lifetime: Lifetime, editorModel: TextControlModel, editor: Editor) {
    // Reacts only to the first markup value; later values for the same editor model are ignored.
    editorModel.markup.adviseOnce(lifetime) { markup: RdMarkupModelBase ->
      WriteIntentReadAction.run {
        if (markup !is RdMarkupModel) return@run

        // Returns quietly if the editor has no text control id for this session.
        val documentId = editor.textControlIdForSession(session)?.documentId ?: return@run
        val projectSession = editor.project?.let { session.getProjectSession(it) }

        val documentSynchronizer = BackendDocumentHost.getInstance(session).tryGetSynchronizer(documentId)
        if (documentSynchronizer == null) {
          LOG.info("No document synchronizer for ${documentId.toDebugString()}")
          return@run
        }
        val document: Document = documentSynchronizer.document

        // The document-level contributor must already exist for this document and project,
        // otherwise binding fails with an exception.
        val contributor = getContributor(document, editor.project)
                          ?: throw RuntimeException("No backend markup model contributor for ${documentId.toDebugString()} (project ${editor.project?.rdProjectId?.value})")
        val parentSuppressor = contributor.suppressor
        // The editor suppressor is chained to the document suppressor, so suppressing the document
        // through suppressRangeMarkers also reaches the editor's markup.
        val suppressor = BackendMarkupSuppressors.getInstance(session).createSuppressor(lifetime, "document suppressor", parentSuppressor)

        val storage = BackendRangeMarkerStorage(lifetime, document, "editor markup")
        val editorMarkupModelContributor = BackendEditorMarkupModelContributor(session, projectSession, editor, documentSynchronizer, suppressor, markup, storage)
        initMarkupExtensions(lifetime, markup, editorMarkupModelContributor)
        markup.isReady.set(true)
        // Keeps the entry only for the editor binding lifetime.
        editorLevelContributors.addUnique(lifetime, editor, editorMarkupModelContributor)
      }
    }
  }

  /**
   * Each registered handler gets the same lifetime, extension map and contributor;
   * forEachExtensionSafe keeps one failing handler from stopping the rest.
   */
  private fun initMarkupExtensions(markupModelLifetime: Lifetime, protocolMarkupModel: RdMarkupModel, contributor: BackendMarkupModelContributor) {
    BackendProtocolMarkupModelExtensionHandler.EP_NAME.forEachExtensionSafe { handler: BackendProtocolMarkupModelExtensionHandler ->
      SlowOperations.knownIssue("IJPL-162773").use {
        handler.consume(markupModelLifetime, protocolMarkupModel.extensions, contributor)
      }
    }
  }

  /**
   * Entry point for document binding; it forwards to the host of the session that bound the
   * document.
   */
  class MyDocumentHostListener : BackendDocumentHostListener {
    override fun documentBound(lifetime: Lifetime,
                               session: ClientAppSession,
                               documentId: RdDocumentId,
                               model: RdDocumentModel,
                               document: Document) {
      getInstance(session).createDocumentMarkupContributor(lifetime, documentId, model, document)
    }
  }

  class MyEditorHostListener : BackendEditorHostListener {
    override fun editorBound(lifetime: Lifetime,
                             appSession: ClientAppSession,
                             projectSession: ClientProjectSession?,
                             textControlId: TextControlId,
                             editorModel: TextControlModel,
                             editor: Editor) {
      // The editor contributor is requested first; its creation waits until the markup value
      // arrives.
      getInstance(appSession).createEditorMarkupContributor(lifetime, editorModel, editor)

      // The daemon restart below is skipped when there is no project session, no virtual file
      // behind the document, or no PSI file for it.
      val project = projectSession?.project ?: return
      val file = FileDocumentManager.getInstance().getFile(editor.document) ?: return
      val psiFile = PsiManager.getInstance(project).findFile(file)
      if (psiFile != null)
        DaemonCodeAnalyzer.getInstance(project).restart("BackendMarkupHost.editorBound") //init highlighters inside the whole file
    }
  }
}
