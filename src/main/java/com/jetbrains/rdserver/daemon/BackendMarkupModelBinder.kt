/*
 * Mirrors a document's or editor's range highlighters into a backend contributor, and keeps the
 * file's highlighting level in step with a protocol settings property. consume picks the markup
 * model, and bind then pushes the existing highlighters in batches. bind also registers a listener
 * that forwards later adds, removals and attribute changes, each deferred to the EDT under a read
 * action. When a project session exists, setting changes are exchanged both ways with the project,
 * and a shared guard flag stops the binder's own writes from coming back as input.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.codeInsight.daemon.impl.analysis.FileHighlightingSetting
import com.intellij.codeInsight.daemon.impl.analysis.FileHighlightingSettingListener
import com.intellij.codeInsight.daemon.impl.analysis.HighlightLevelUtil
import com.intellij.codeInsight.daemon.impl.analysis.HighlightingSettingsPerFile
import com.intellij.codeInsight.multiverse.CodeInsightContexts
import com.intellij.codeInsight.multiverse.getCodeInsightContext
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.impl.event.MarkupModelListener
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.util.SmartList
import com.intellij.util.ui.EdtInvocationManager
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.platform.daemon.fromModel
import com.jetbrains.rd.platform.daemon.toModel
import com.jetbrains.rd.util.Boxed
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.usingTrueFlag
import com.jetbrains.rdserver.permissions.ClientPermissionManager

public class BackendMarkupModelBinder : BackendProtocolMarkupModelExtensionHandler {
  override fun consume(lifetime: Lifetime, extensions: List<MarkupModelExtension>, contributor: BackendMarkupModelContributor) {
    // An editor contributor uses its editor's markup model; otherwise the document markup model is
    // fetched with creation allowed, and binding is skipped if that still yields null.
    val markupModel = if (contributor is BackendEditorMarkupModelContributor) {
      contributor.editor.markupModel as MarkupModelEx
    }
    else {
      (DocumentMarkupModel.forDocument(contributor.document, contributor.project, true) as MarkupModelEx?) ?: return
    }

    if (LOG.isDebugEnabled) LOG.debug("Binding BackendMarkupModelBinder ${contributor.document}")

    contributor.bind(lifetime, markupModel)
  }

  internal fun BackendMarkupModelContributor.bind(lifetime: Lifetime, markupModel: MarkupModelEx) {
    val listener =
      object : MarkupModelListener {
        // Checked inside each deferred task, since the lifetime, app session or project may end
        // between the event and its run; a null project counts as not disposed.
        private val isAlive: Boolean
          get() = lifetime.isAlive && !appSession.isDisposed && !(project?.isDisposed ?: false)

        override fun afterAdded(highlighter: RangeHighlighterEx) {
          EdtInvocationManager.invokeLaterIfNeeded {
            runReadActionBlocking {
              // Highlighters in the any-context are left out here and in every other path, so the
              // initial push, updates and removals see the same set.
              if (isAlive && highlighter.isValid &&
                  highlighter.getCodeInsightContext() != CodeInsightContexts.anyContext()) {
                addOrUpdateRangeMarkers(SmartList(highlighter))
              }
            }
          }
        }

        override fun afterRemoved(highlighter: RangeHighlighterEx) {
          EdtInvocationManager.invokeLaterIfNeeded {
            runReadActionBlocking {
              // Unlike adds and updates, validity is not required, so a removal is forwarded even
              // for a highlighter that is no longer valid.
              if (isAlive && highlighter.getCodeInsightContext() != CodeInsightContexts.anyContext()) {
                removeRangeMarkers(SmartList(highlighter))
              }
            }
          }
        }

        override fun attributesChanged(highlighter: RangeHighlighterEx, renderersChanged: Boolean, fontStyleOrColorChanged: Boolean) {
          EdtInvocationManager.invokeLaterIfNeeded {
            runReadActionBlocking {
              if (isAlive && highlighter.isValid &&
                  highlighter.getCodeInsightContext() != CodeInsightContexts.anyContext()) {
                addOrUpdateRangeMarkers(SmartList(highlighter))
              }
            }
          }
        }
      }

    // Existing highlighters are sent before the listener is added, in chunks of up to 200; for
    // example, 450 highlighters become calls of 200, 200 and 50.
    markupModel.allHighlighters
      .filter(RangeHighlighter::isValid)
      .filter { (it as RangeHighlighterEx).getCodeInsightContext() != CodeInsightContexts.anyContext() }
      .chunked(200).forEach(::addOrUpdateRangeMarkers)

    if (LOG.isDebugEnabled) LOG.debug("Registering MarkupModelListener")
    // The nested disposable removes the listener when the lifetime ends.
    markupModel.addMarkupModelListener(lifetime.createNestedDisposable(), listener)

    // Highlighting-level sync needs a project session; without one, only markup is bound.
    val projectSession = projectSession ?: return
    with(protocolMarkupModel) {
      val session = projectSession
      // Set while the model is updated from the backend, so the change is not applied back
      val guard = Boxed(false)
      val settingsModel = daemon.settings

      // If the document has no PSI file, the settings property is not seeded.
      PsiDocumentManager.getInstance(session.project).getPsiFile(document)?.let { psiFile ->
        guard.usingTrueFlag(Boxed<Boolean>::value) {
          settingsModel.set(HighlightingSettingsPerFile.getInstance(session.project).getHighlightingSettingForRoot(psiFile).toModel())
        }
      }

      settingsModel.advise(lifetime) {
        WriteIntentReadAction.run {
          // Values written by this binder under the guard are skipped, so a level taken from the
          // project listener is not forced back onto the file.
          if (guard.value) return@run
          val psiFile = PsiDocumentManager.getInstance(session.project).getPsiFile(document) ?: return@run
          // For a session that cannot write the document, the incoming level is not applied;
          // instead, the property is reset to the file's current level when the states differ.
          if (!ClientPermissionManager.getInstance(session).isWritable(document)) {
            val settings = HighlightingSettingsPerFile.getInstance(session.project).getHighlightingSettingForRoot(psiFile).toModel()
            guard.usingTrueFlag(Boxed<Boolean>::value) {
              if (it.state != settings.state) settingsModel.set(settings)
            }
            return@run
          }
          val settings = HighlightingSettingsPerFile.getInstance(session.project).getHighlightingSettingForRoot(psiFile)
          val newSettings = it.fromModel()
          // An unchanged level returns early and triggers no forced re-highlighting.
          if (settings == newSettings) return@run
          HighlightLevelUtil.forceRootHighlighting(
            psiFile,
            newSettings
          )
        }
      }

      session.project.messageBus.connect(lifetime.createNestedDisposable()).subscribe(
        FileHighlightingSettingListener.SETTING_CHANGE,
        FileHighlightingSettingListener { root: PsiElement, change: FileHighlightingSetting ->
          WriteIntentReadAction.run {
            val psiFile = PsiDocumentManager.getInstance(session.project).getPsiFile(document) ?: return@run

            // Only events whose root lies in this document's PSI file update the property.
            if (root.containingFile == psiFile) {
              guard.usingTrueFlag(Boxed<Boolean>::value) {
                val oldValue = settingsModel.valueOrNull

                val newValue = change.toModel()
                // Only the state is compared, and a null old value counts as different, so an
                // equal state is not set again.
                if (oldValue?.state != newValue.state) {
                  settingsModel.set(newValue)
                }
              }
            }
          }
        })
    }
  }
}
