/*
 * Serves Show Usages requests for one remote client project session. Each request publishes a
 * RdShowUsagesSession under a fresh id in the client's find-usages model, streams matching usages
 * into an RdUsageView as the search finds them, and completes a future with the collected usages
 * when the search ends. createUsageViewModel ties the client's signals back to the action handler,
 * and two of them re-enter showElementUsagesWithResult with a new popup. Each view lives no longer
 * than both its usage view and the session, and it is disposed when the client removes its session
 * entry.
 */
package com.jetbrains.rdserver.findUsages

import com.intellij.find.actions.ShowUsagesAction
import com.intellij.find.actions.ShowUsagesActionHandler
import com.intellij.find.actions.ShowUsagesManager
import com.intellij.find.actions.ShowUsagesParameters
import com.intellij.find.findUsages.FindUsagesManager
import com.intellij.ide.util.scopeChooser.ScopeChooserUtils
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.util.Disposer
import com.intellij.platform.util.coroutines.childScope
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.usages.Usage
import com.intellij.usages.UsageViewPresentation
import com.intellij.usages.impl.UsageViewImpl
import com.intellij.usages.impl.UsageViewManagerImpl
import com.intellij.usages.impl.UsageViewPopup
import com.intellij.util.Processor
import com.intellij.util.application
import com.jetbrains.rd.ide.model.FindUsagesModel
import com.jetbrains.rd.ide.model.findUsagesHost
import com.jetbrains.rd.ide.model.RdEditorScreenPositionPopupWindowContext
import com.jetbrains.rd.ide.model.RdShowUsagesSession
import com.jetbrains.rd.ide.model.RdUsageList
import com.jetbrains.rd.ide.model.RdUsageTargetList
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rdserver.actions.ClientPoint
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.editors.BackendEditorHost
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope

@Suppress("UnstableApiUsage")
class BackendShowUsagesManager(private val session: ClientProjectSession,
                               private val coroutineScope: CoroutineScope
) : ShowUsagesManager() {
  /**
   * Hands out session ids: the first view gets 100001 and the next gets 100002, so concurrent
   * requests never share a key.
   */
  private val sessionId = AtomicInteger(100000)


  private val currentClientFindUsagesModel: FindUsagesModel
    get() = session.protocolModel.findUsagesHost


  init {
    // A reset signal from the client clears the project's maximal-scope search state, and this
    // subscription ends with the session.
    currentClientFindUsagesModel.resetMaximalScopeContext.advise(session.lifetime) {
      ShowUsagesAction.resetMaximalScopeSearch(session.project)
    }
  }


  override fun showElementUsagesWithResult(parameters: ShowUsagesParameters,
                                  actionHandler: ShowUsagesActionHandler,
                                  usageView: UsageViewImpl
  ): Future<Collection<Usage>> {
    // Null when the request has no editor; otherwise it tells the client which text control the
    // popup belongs to.
    val textControlId = parameters.editor?.let { BackendEditorHost.textControlIdForSession(it, session.appSession) }
    // Ends when either the usage view or the session ends, so subscriptions made in
    // createUsageViewModel never outlive the client.
    val lifetime = usageView.defineNestedLifetime().intersect(session.lifetime)
    val usageViewModel = createUsageViewModel(lifetime, session, textControlId, parameters, actionHandler, usageView.presentation)
    // Makes the usage view a child of the model, so disposing the model also disposes the view.
    Disposer.register(usageViewModel, usageView)

    val indicator = ProgressIndicatorBase()
    val usageSearcher = actionHandler.createUsageSearcher()

    // Completed only in the finish callback, with the full list, so anyone waiting on it waits for
    // the whole search.
    val result = CompletableFuture<Collection<Usage>>()
    val usages = ArrayList<Usage>()
    val searchScope = actionHandler.selectedScope
    val everythingScope = GlobalSearchScope.everythingScope(session.project)

    FindUsagesManager.startProcessUsages(indicator, session.project, usageSearcher, Processor {
      // Only usages that isInScope accepts for the selected scope reach the list and the client.
      if (UsageViewManagerImpl.isInScope(it, searchScope, everythingScope)) {
        // The list is guarded by its own monitor because the processor and the completion step can
        // touch it from different threads.
        synchronized(usages) { usages.add(it) }
        usageViewModel.appendUsage(it)
      }

      // Returning true keeps the search going; maxUsages is not applied here and is only sent to
      // the client.
      true
    }, {
      // Finishing is posted to the event dispatch thread, where the client is told the search
      // ended and the future is completed.
      application.invokeLater {
        usageViewModel.searchFinished()
        result.complete(usages)
      }
    })
    return result
  }


  private fun createUsageViewModel(lifetime: Lifetime,
                                   session: ClientProjectSession,
                                   textControlId: TextControlId?,
                                   parameters: ShowUsagesParameters,
                                   actionHandler: ShowUsagesActionHandler,
                                   presentation: UsageViewPresentation
  ): RdUsageView {
    // Popup coordinates are sent only when the position came from a client point; any other
    // position yields a null window context.
    val clientPoint = parameters.popupPosition.originalPoint as? ClientPoint
    val rdShowUsagesSession = RdShowUsagesSession(
      textControlId,
      clientPoint?.let {
        RdEditorScreenPositionPopupWindowContext(
          parameters.editor?.let { editor -> BackendEditorHost.textControlIdForSession(editor, session.appSession) },
          it.x,
          it.y,
        )
      },
      actionHandler.selectedScope.displayName,
      parameters.maxUsages,
      actionHandler.presentation.searchTargetString,
      RdUsageList("", Unit),
      RdUsageTargetList(presentation.targetsNodeText, emptyList()),
      actionHandler.navigateToSingleUsageImmediately()
    )
    val currentSessionId = sessionId.incrementAndGet()
    // Publishing the entry makes the session visible to the client, and this id is the key watched
    // below for its removal.
    currentClientFindUsagesModel.sessions[currentSessionId] = rdShowUsagesSession
    rdShowUsagesSession.runFindUsages.advise(lifetime) {
      // Handler calls that the client triggers run inside a write-intent read action.
      WriteIntentReadAction.compute<Unit, Throwable> {
        actionHandler.findUsages()
      }
    }
    rdShowUsagesSession.runFindUsagesSettings.advise(lifetime) {
      WriteIntentReadAction.compute<Unit, Throwable> {
        actionHandler.showDialog()
      }
    }
    rdShowUsagesSession.showMoreUsages.advise(lifetime) {
      // A null result from moreUsages skips the rerun; otherwise the search starts again in a new
      // popup scoped under this manager's coroutine scope.
      actionHandler.moreUsages(parameters)?.run {
        showElementUsagesWithResult(this, actionHandler, UsageViewPopup(session.project,
                                                                        coroutineScope.childScope("UsageViewPopup")))
      }
    }
    rdShowUsagesSession.changeScope.advise(lifetime) {
      // The client names the scope by display name, and a null handler from withScope means
      // nothing is rerun.
      actionHandler.withScope(ScopeChooserUtils.findGlobalScopeByName(session.project, it))?.run {
        showElementUsagesWithResult(parameters, this, UsageViewPopup(session.project,
                                                                     coroutineScope.childScope("UsageViewPopup")))
      }
    }
    rdShowUsagesSession.maximalScopeProposed.advise(lifetime) {
      ShowUsagesAction.requestMaximalScopeSearch(parameters, actionHandler)
    }
    val rdUsagesView = RdUsageView(session, arrayOf(), rdShowUsagesSession, presentation)
    // Dispose the view once the client removes its session
    currentClientFindUsagesModel.sessions.advise(lifetime) { ev ->
      if (ev.key == currentSessionId && ev.newValueOpt == null) {
        Disposer.dispose(rdUsagesView)
      }
    }
    return rdUsagesView
  }

}
