/*
 * Gives each editor that has both a file and a project a crumbs extension. Whenever a client sets
 * a crumb session, the crumbs at its offset are computed in a non-blocking read action once
 * documents are committed. They are then written to that session on the UI thread. Each run
 * expires with that session value's lifetime, and coalescing on the extension cancels a pending
 * run when a newer one is submitted.
 */
package com.jetbrains.rdserver.editors.crumbs

import com.intellij.codeInsight.breadcrumbs.FileBreadcrumbsCollector
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.ui.components.breadcrumbs.Crumb
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.ide.model.CrumbsTextControlExtension
import com.jetbrains.rd.ide.model.TextControlExtension
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rdserver.editors.BackendEditorExtensionsProvider

class CrumbExtensionProvider : BackendEditorExtensionsProvider {
  companion object {
    val logger = Logger.getInstance(CrumbExtensionProvider::class.java)
  }
  override fun getExtensions(session: ClientAppSession, editor: Editor): List<TextControlExtension> {
    val extension = CrumbsTextControlExtension()
    // An editor without a virtual file or a project gets no extension at all.
    val file = editor.virtualFile ?: return emptyList()
    val project = editor.project ?: return emptyList()

    // view gives each session value its own lifetime lt, which ends when the value changes or the
    // client session ends; sessions set while under the local id, as BackendBreadcrumbListener
    // does, are skipped.
    extension.crumbsSession.view(session.lifetime) { lt, crumbSession ->
      if (crumbSession != null && !ClientId.isCurrentlyUnderLocalId) {
        logger.trace("crumbs requested for ${crumbSession.offset} offset")

        ReadAction.nonBlocking<Iterable<Crumb>> {
          // If no collector handles the file, an empty list is published, which clears the crumbs
          // for that session.
          val compute = FileBreadcrumbsCollector.findBreadcrumbsCollector(project, file)
                          ?.computeCrumbs(file, editor.document, crumbSession.offset, true)
                        ?: listOf()
          compute
        }.withDocumentsCommitted(project)
          .expireWith(lt.createNestedDisposable("crumbSession"))
          .coalesceBy(extension)
          .finishOnUiThread(ModalityState.defaultModalityState()) { crumb -> // should we return crumbs to pooled thread? (to add parts in returned order) ?
            crumbSession.crumbs.set(crumb.toModel(editor, session))
          }.submit(AppExecutorUtil.getAppExecutorService())
      }
    }

    return listOf(extension)
  }
}
