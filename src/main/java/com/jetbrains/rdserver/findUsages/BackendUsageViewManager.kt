/*
 * Routes usage-view requests by client session. When the current session is the owner, each public
 * override defers to UsageViewManagerImpl. Otherwise it builds an RdUsageView backed by an
 * RdFindUsagesSession protocol object and publishes it in the client's find-usages model.
 * Publishing runs on a coroutine bound to the view's and the session's lifetimes, and the view is
 * disposed once the client removes its entry. Searches run as cancellable background tasks that
 * stream usages into the view, then mark the session complete and allow a re-run, which commits
 * documents, clears the view and searches again.
 */
package com.jetbrains.rdserver.findUsages

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Factory
import com.intellij.psi.PsiDocumentManager
import com.intellij.usages.FindUsagesProcessPresentation
import com.intellij.usages.Usage
import com.intellij.usages.UsageSearcher
import com.intellij.usages.UsageTarget
import com.intellij.usages.UsageView
import com.intellij.usages.UsageViewManager.UsageViewStateListener
import com.intellij.usages.UsageViewPresentation
import com.intellij.usages.impl.UsageViewEx
import com.intellij.usages.impl.UsageViewManagerImpl
import com.intellij.util.Processor
import com.jetbrains.rd.ide.model.FindUsagesModel
import com.jetbrains.rd.ide.model.RdFindUsagesSession
import com.jetbrains.rd.ide.model.RdUsageList
import com.jetbrains.rd.ide.model.RdUsageTarget
import com.jetbrains.rd.ide.model.RdUsageTargetList
import com.jetbrains.rd.ide.model.findUsagesHost
import com.jetbrains.rd.platform.util.getLifetime
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.requests.getEngine
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Supplier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class BackendUsageViewManager(private val project: Project, coroutineScope: CoroutineScope) : UsageViewManagerImpl(project, coroutineScope) {
  /**
   * Source of keys for the client's sessions map: incrementAndGet yields 1 for the first published
   * view, 2 for the next, so keys never repeat within one manager.
   */
  private val sessionId: AtomicInteger = AtomicInteger()

  /**
   * Resolved anew on every read from the current session, so it depends on the ClientId in the
   * calling context; the coroutine at 87 carries that ClientId for this reason.
   */
  private val currentClientFindUsagesModel: FindUsagesModel
    get() = ClientSessionsUtil.getCurrentSession(project).protocolModel.findUsagesHost;

  private fun createUsageViewModel(
    session: ClientProjectSession,
    targets: Array<out UsageTarget>,
    usages: Array<out Usage>,
    presentation: UsageViewPresentation
  ): RdUsageView {
    // Each target's id is its position in the array, so the third target gets id 2; the usage list
    // starts empty.
    val targetList = RdUsageTargetList(presentation.targetsNodeText, targets.mapIndexed { index, usageTarget -> usageTarget.convertUsageTarget(index) })
    val usageList = RdUsageList("", Unit)
    // isSearchComplete starts false and is set to true only in searchAndUpdateView's onFinished.
    val usageSession = RdFindUsagesSession(
      isShowCancelButton = presentation.isShowCancelButton,
      tabText = presentation.tabName ?: presentation.tabText,
      usages = usageList,
      targets = targetList,
      isSearchComplete = false
    )

    val usageView = RdUsageView(session, targets, usageSession, presentation)
    // Pre-found usages, as passed by showUsages, go in with one bulk call; an empty array skips
    // it.
    if (usages.isNotEmpty()) usageView.appendUsagesInBulk(usages.toList())

    return usageView
  }

  override fun createUsageView(
    targets: Array<out UsageTarget>,
    usages: Array<out Usage>,
    presentation: UsageViewPresentation,
    usageSearcherFactory: Factory<out UsageSearcher?>?
  ): UsageViewEx {
    val session = ClientSessionsUtil.getCurrentSession(project)

    // The owner session gets the platform's local usage view instead of a remote one.
    if (session.isOwner) return super.createUsageView(targets, usages, presentation, usageSearcherFactory)

    // Create remote usage view in client's session and display it on a client
    val usageView = createUsageViewModel(session, targets, usages, presentation)
    // The view's lifetime ends when either the view is disposed or the client session ends,
    // whichever comes first.
    val viewLifetime = usageView.defineNestedLifetime() intersect session.getLifetime()

    viewLifetime.coroutineScope.launch(Dispatchers.EDT + ClientId.coroutineContext()) {
      // The sessions map is written only after the session engine's awaitNoPatches returns.
      session.appSession.getEngine().awaitNoPatches()

      val newId = sessionId.incrementAndGet()
      currentClientFindUsagesModel.sessions[newId] = usageView.usageSession
      // Removing the entry for newId disposes the view, which ends viewLifetime and with it this
      // subscription. Events for other keys are ignored.
      currentClientFindUsagesModel.sessions.advise(viewLifetime) { event ->
        if (event.key == newId && event.newValueOpt == null) Disposer.dispose(usageView)
      }
    }
    // Returned before the coroutine publishes it, so the caller may hold a view that the client
    // does not show yet.
    return usageView
  }

  override fun showUsages(
    searchedFor: Array<out UsageTarget>,
    foundUsages: Array<out Usage>,
    presentation: UsageViewPresentation,
    factory: Factory<out UsageSearcher?>?
  ): UsageView {
    val session = ClientSessionsUtil.getCurrentSession(project)
    if (session.isOwner) return super.showUsages(searchedFor, foundUsages, presentation, factory)
    // For a client, createUsageView already publishes the view, so no separate show step follows.
    return createUsageView(searchedFor, foundUsages, presentation, factory)
  }

  override fun showUsages(searchedFor: Array<out UsageTarget>, foundUsages: Array<out Usage>, presentation: UsageViewPresentation): UsageView {
    val session = ClientSessionsUtil.getCurrentSession(project)
    if (session.isOwner) return super.showUsages(searchedFor, foundUsages, presentation)
    return createUsageView(searchedFor, foundUsages, presentation, null)
  }

  override fun searchAndShowUsages(
    searchFor: Array<out UsageTarget>,
    searcherFactory: Supplier<out UsageSearcher>,
    showPanelIfOnlyOneUsage: Boolean,
    showNotFoundMessage: Boolean,
    presentation: UsageViewPresentation,
    listener: UsageViewStateListener?
  ): UsageView? {
    val session = ClientSessionsUtil.getCurrentSession(project)
    if (session.isOwner) return super.searchAndShowUsages(searchFor, searcherFactory, showPanelIfOnlyOneUsage, showNotFoundMessage, presentation, listener)
    // showPanelIfOnlyOneUsage and showNotFoundMessage have no effect for clients; passing true
    // makes createViewAndSearch publish the view through showUsages.
    return createViewAndSearch(session, searchFor, searcherFactory, true, presentation, listener)
  }

  override fun searchAndShowUsages(
    searchFor: Array<out UsageTarget>,
    searcherFactory: Factory<out UsageSearcher>,
    processPresentation: FindUsagesProcessPresentation,
    presentation: UsageViewPresentation,
    listener: UsageViewStateListener?
  ) {
    val session = ClientSessionsUtil.getCurrentSession(project)
    if (session.isOwner) return super.searchAndShowUsages(searchFor, searcherFactory, processPresentation, presentation, listener)
    // When the prompt flag is false, createViewAndSearch builds the view model without adding it
    // to the client's sessions map.
    createViewAndSearch(session, searchFor, searcherFactory, processPresentation.isShowFindOptionsPrompt, presentation, listener)
  }

  override fun getSelectedUsageView(): UsageView? {
    val session = ClientSessionsUtil.getCurrentSession(project)
    // TODO: check if we should handle usage view on a client
    if (session.isOwner) return super.getSelectedUsageView()
    else return null
  }

  private fun createViewAndSearch(
    session: ClientProjectSession,
    searchFor: Array<out UsageTarget>,
    searcherFactory: Supplier<out UsageSearcher>,
    isShowFindOptionsPrompt: Boolean,
    presentation: UsageViewPresentation,
    listener: UsageViewStateListener?
  ): UsageView {
    val usageView: RdUsageView
    if (isShowFindOptionsPrompt) {
      // From a non-owner session, showUsages leads to createUsageView, which builds and publishes
      // an RdUsageView, so the cast holds on this path.
      val view = showUsages(searchFor, emptyArray<Usage>(), presentation, Factory<UsageSearcher> { searcherFactory.get() })
      usageView = view as RdUsageView
    } else {
      usageView = createUsageViewModel(session, searchFor, emptyArray<Usage>(), presentation);
    }

    listener?.usageViewCreated(usageView)
    (usageView.usageSession as? RdFindUsagesSession)?.reRun?.advise(Lifetime.Eternal) {
      PsiDocumentManager.getInstance(project).commitAllDocuments()
      usageView.clear()
      usageView.usageSession.isSearchComplete.set(false)
      searchAndUpdateView(Factory<UsageSearcher> { searcherFactory.get() }, searchFor, usageView, null)
    }
    // The initial search passes the listener through, so the listener learns when it finishes.
    searchAndUpdateView(Factory<UsageSearcher> { searcherFactory.get() }, searchFor, usageView, listener)
    return usageView
  }

  private fun searchAndUpdateView(
    searcherFactory: Factory<out UsageSearcher>,
    searchFor: Array<out UsageTarget>,
    usageView: RdUsageView,
    listener: UsageViewStateListener?
  ) {
    // A fresh searcher comes from the factory for every run, re-runs included, and is created
    // before the background task starts.
    val usageSearcher = searcherFactory.create()

    val backendProgressTitle = SplitBackendBundle.message("progress.title.find.usages")
    ProgressManager.getInstance().run(object : Task.Backgroundable(project, backendProgressTitle, true) {
      override fun run(indicator: ProgressIndicator) {
        // Usages that isSelfUsage matches against the searched targets are skipped, and returning
        // true lets the searcher go on to the next usage.
        usageSearcher.generate(Processor<Usage> {
          if (!isSelfUsage(it, searchFor)) usageView.appendUsage(it)
          true
        })
      }

      // Task.Backgroundable calls onFinished after success, cancellation or failure, so the client
      // is told the search ended and may re-run in every case.
      override fun onFinished() {
        usageView.usageSession.isSearchComplete.set(true)
        (usageView.usageSession as? RdFindUsagesSession)?.canReRun?.set(true)
        listener?.findingUsagesFinished(usageView)
      }
    })
  }

  /**
   * A null name becomes "<unnamed>", and the icon is null when the target has no presentation or
   * icon. isValid is copied once here and not tracked afterwards.
   */
  private fun UsageTarget.convertUsageTarget(index: Int): RdUsageTarget {
    val rdTarget = RdUsageTarget(index, name ?: "<unnamed>", presentation?.getIcon(true)?.toModel())
    rdTarget.isValid.set(isValid)
    return rdTarget
  }
}
