/*
 * Mirrors the results of a backend usage search into an RdUsagesSession model so that a remote
 * frontend can list and navigate them. Each appended usage is converted off the EDT inside a read
 * action into an RdMergeableUsage when a document position is known, or into an RdUsage otherwise.
 * On the EDT the result is then added both to the model's item list and to an index-to-Usage map.
 * Frontend navigation requests come back carrying that index, or a target index, and are resolved
 * against the map or the targets array. Every append, clear and perform-operation job is recorded
 * in jobList, and completion is reported to the frontend through isSearchComplete only after all
 * recorded jobs have been joined.
 */
package com.jetbrains.rdserver.findUsages

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.util.Disposer
import com.intellij.pom.Navigatable
import com.intellij.usages.ReadWriteAccessUsage
import com.intellij.usages.Usage
import com.intellij.usages.UsageInfo2UsageAdapter
import com.intellij.usages.UsageTarget
import com.intellij.usages.UsageView
import com.intellij.usages.UsageViewPresentation
import com.intellij.usages.impl.UsageViewEx
import com.intellij.usages.rules.PsiElementUsage
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.ide.model.RdAddPerformOperationActionRequest
import com.jetbrains.rd.ide.model.RdMergeableUsage
import com.jetbrains.rd.ide.model.RdTextRange
import com.jetbrains.rd.ide.model.RdUsage
import com.jetbrains.rd.ide.model.RdUsageBase
import com.jetbrains.rd.ide.model.RdUsageGroup
import com.jetbrains.rd.ide.model.RdUsagePosition
import com.jetbrains.rd.ide.model.RdUsageUpdateInfo
import com.jetbrains.rd.ide.model.RdUsagesSession
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.error
import com.jetbrains.rd.util.getLogger
import com.jetbrains.rdserver.requests.getEngine
import com.jetbrains.rdserver.vfs.bind
import com.jetbrains.rdserver.vfs.createDocumentIdFromFile

import java.util.TreeMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JLabel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.future.asCompletableFuture
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.annotations.ApiStatus

/**
 * Backend implementation of [UsageViewEx] that mirrors usages to the frontend model.
 * 1. It converts every [Usage] to an [RdUsageBase].
 * 2. It keeps a link between a [Usage] and [RdUsageBase.index], in order to perform usage navigation.
 * 3. It updates the frontend model, so that the frontend can respond to user requests.
 */
internal class RdUsageView(
    val session: ClientProjectSession,
    private val targets: Array<out UsageTarget>,
    val usageSession: RdUsagesSession,
    private val presentation: UsageViewPresentation,
) : UsageViewEx {
    companion object {
        private val logger = getLogger<RdUsageView>()
    }

    /**
     * Keyed by RdUsageBase.index, so getSortedUsages returns usages in the order their indices
     * were assigned during conversion; written only from EDT coroutines in addUsages and clear.
     */
    private val usages = TreeMap<Int, Usage>()  // index to usage mapping for fast access
    private val lifetime = defineNestedLifetime().lifetime
    private val cs = lifetime.coroutineScope
    /**
     * Collects the jobs that searchFinished and setSearchInProgress must join before they report
     * completion; a concurrent list because jobs are added from whichever thread calls the
     * UsageView methods.
     */
    private val jobList = ContainerUtil.createConcurrentList<Job>()
    private val uniqueUsageViewId = UsageView.COUNTER.getAndIncrement()
    /**
     * incrementAndGet gives the first converted usage index 1, and every later usage a new index,
     * whichever batch or thread converted it.
     */
    private val uniqueUsageIdCounter = AtomicInteger()

    init {
        // handle frontend usage requests
        usageSession.usages.updateItem.set { _ ->
            RdUsageUpdateInfo(true, RdTextRange(-1, -1))
        }
        // The frontend sends back the index it received in the RdUsageBase, and the handler
        // resolves it through the usages map; an index that is unknown, for example after clear,
        // is logged and ignored.
        usageSession.usages.navigateTo.set { usageNavigationData ->
            WriteIntentReadAction.run {
                val usage = usages[usageNavigationData.index]
                if (usage == null) {
                    logger.error { "No usage with index=${usageNavigationData.index}" }
                    return@run
                }
                usage.navigate(usageNavigationData.requestFocus)
            }
        }
        // handle frontend target requests
        usageSession.targets.navigateTo.advise(lifetime) { usageTargetNavigationData ->
            (targets[usageTargetNavigationData.index] as Navigatable).navigate(usageTargetNavigationData.requestFocus)
        }
    }

    @ApiStatus.Internal
    fun getId() = uniqueUsageViewId

    override fun appendUsage(usage: Usage) {
        // The job is recorded so that searchFinished waits for this usage to reach the model
        // before it marks the search complete.
        jobList.add(cs.launch(ClientId.coroutineContext()) {
            addUsages(listOf(usage))
        })
    }

    override fun appendUsagesInBulk(usages: Collection<Usage>): CompletableFuture<*> {
        // Unlike appendUsage, the caller gets a future that completes once the whole batch has
        // been converted and published to the model.
        return cs.async(ClientId.coroutineContext()) {
            addUsages(usages)
        }.also { jobList.add(it.job) }.asCompletableFuture()
    }

    private suspend fun addUsages(usages: Collection<Usage>) {
        // The grouping-rules instance is obtained on the EDT before convertGroups reaches it from
        // background read actions in the conversion step below.
        withContext(Dispatchers.EDT) {
            BackendUsageGroupingRulesSupport.getInstance(session)  // initialize grouping rules support on EDT
        }
        // All usages in the batch are converted, each in its own read action, before anything is
        // published, so a batch reaches the frontend as a single add.
        val rdUsages = withContext(Dispatchers.Default) {
            usages.associateWith { convertUsage(it) }
        }

        readAction {
            for (usage in usages) {
                tryGetVirtualFile(usage)?.also { it.bind(session.appSession, false) }  // bind usage files to the client session
            }
        }

        // The model items and the index map are updated in the same EDT block, so any index the
        // frontend can see is already resolvable by the navigateTo handler.
        withContext(Dispatchers.EDT) {
            usageSession.usages.items.add(rdUsages.values.toList())
            this@RdUsageView.usages.putAll(rdUsages.map { it.value.index to it.key })
        }
    }

    private suspend fun convertUsage(usage: Usage): RdUsageBase = readAction {
        val position = convertPosition(usage)
        // A usage that is not a ReadWriteAccessUsage is reported as both read and written.
        val isAccessedForReading = (usage as? ReadWriteAccessUsage)?.isAccessedForReading ?: true
        val isAccessedForWriting = (usage as? ReadWriteAccessUsage)?.isAccessedForWriting ?: true
        val psiElement = (usage as? PsiElementUsage)?.element
        val virtualFile = tryGetVirtualFile(usage)
        val fileId = createDocumentIdFromFile(session.appSession, virtualFile)

        // Only with a document position does the usage become mergeable and carry the
        // navigation-range offsets; otherwise it carries rich text and the PSI element's range, or
        // 0..0 when there is no PSI element.
        if (position != null) {
            RdMergeableUsage(
                position,
                uniqueUsageIdCounter.incrementAndGet(),
                usage.presentation.plainText,
                isAccessedForReading,
                isAccessedForWriting,
                position.startOffset,
                position.endOffset,
                fileId,
                usage.presentation.icon?.toModel(),
                convertGroups(usage),
                null,
                false
            )
        } else {
            RdUsage(
                usage.presentation.text.toRichText(),
                uniqueUsageIdCounter.incrementAndGet(),
                usage.presentation.plainText,
                isAccessedForReading,
                isAccessedForWriting,
                psiElement?.textRange?.startOffset ?: 0,
                psiElement?.textRange?.endOffset ?: 0,
                fileId,
                usage.presentation.icon?.toModel(),
                convertGroups(usage),
                null,
                false
            )
        }
    }

    private fun convertGroups(usage: Usage): List<RdUsageGroup> {
        // Each supported rule contributes every parent group it reports for the usage, flattened
        // in rule order; a rule that reports no groups adds nothing.
        return BackendUsageGroupingRulesSupport.getInstance(session).supportedRules.flatMap { rule ->
            rule.getParentGroupsFor(usage, targets).map { group ->
                RdUsageGroup(
                    rule.id,
                    group.presentableGroupText,
                    group.icon?.toModel()
                )
            }
        }
    }

    /**
     * Returns null when the usage has no PSI element, file, view provider or document, which makes
     * convertUsage fall back to a plain RdUsage.
     */
    private fun convertPosition(usage: Usage): RdUsagePosition? {
        val psiElement = (usage as? PsiElementUsage)?.element ?: return null
        val psiFile = psiElement.containingFile ?: return null
        val viewProvider = psiFile.viewProvider ?: return null
        val document = viewProvider.document ?: return null
        val navigationRange = (usage as? UsageInfo2UsageAdapter)?.navigationRange ?: psiElement.textRange
        // Columns are offsets from the start of the line that holds the range start, for example a
        // range 120..130 on a line starting at offset 100 gives columns 20 and 30, and the end
        // column is measured from that same line even if the range spans several lines.
        val startLine = document.getLineNumber(navigationRange.startOffset)
        return RdUsagePosition(
            startLine,
            navigationRange.startOffset - document.getLineStartOffset(startLine),
            navigationRange.startOffset - document.getLineStartOffset(startLine),
            navigationRange.endOffset - document.getLineStartOffset(startLine),
            navigationRange.startOffset,
            navigationRange.endOffset,
            viewProvider.virtualFile.path
        )
    }

    override fun clear() {
        // Recorded in jobList like the appends, so a later searchFinished waits for the clear too;
        // both the map and the model list are emptied on the EDT.
        jobList.add(cs.launch(Dispatchers.EDT + ClientId.coroutineContext()) {
            usages.clear()
            usageSession.usages.items.clear()
        })
    }

    override fun includeUsages(usages: Array<out Usage>) {
        logger.error { "This operation is not supported yet for remote usage view" }
    }

    override fun excludeUsages(usages: Array<out Usage>) {
        logger.error { "This operation is not supported yet for remote usage view" }
    }

    override fun getPresentation(): UsageViewPresentation = presentation

    override fun dispose() = Unit

    override fun addButtonToLowerPane(runnable: Runnable, text: String) {
        logger.error { "This operation is not supported yet for remote usage view" }
    }

    override fun addButtonToLowerPane(action: Action) {
        logger.error { "This operation is not supported yet for remote usage view" }
    }

    override fun setAdditionalComponent(component: JComponent?) {
        logger.error { "This operation is not supported yet for remote usage view" }
    }

    override fun addPerformOperationAction(
        processRunnable: Runnable,
        commandName: String?,
        cannotMakeString: String,
        shortDescription: String,
        checkReadOnlyStatus: Boolean
    ) {
        jobList.add(cs.launch(Dispatchers.EDT + ClientId.coroutineContext()) {
            // Waits for pending engine patches first, then marks the search finished, and only
            // then offers the operation to the frontend.
            getEngine(session.appSession).awaitNoPatches()  // wait until no patches are pending
            setSearchInProgress(false)

            usageSession.addPerformOperationAction.start(
                lifetime,
                RdAddPerformOperationActionRequest(commandName, cannotMakeString, shortDescription, checkReadOnlyStatus)
            ).result.advise(lifetime) { res ->
                if (res is RdTaskResult.Success) {
                    // The backend operation runs only if the frontend's task completes
                    // successfully; any other result leaves it unrun.
                    processRunnable.run()
                }
            }
        })
    }

    /**
     * Exclusion is not supported, so nothing is ever reported as excluded.
     */
    override fun getExcludedUsages(): Set<Usage> = setOf()

    override fun getSelectedUsages(): Set<Usage> {
        logger.error { "This operation is not supported yet for remote usage view" }
        return setOf()
    }

    /**
     * Returns a snapshot of the index map's values rather than a live view.
     */
    override fun getUsages(): Set<Usage> = usages.values.toSet()

    override fun getComponent(): JComponent {
        logger.error { "RdUsageView does not have UI components" }
        return JLabel()
    }

    override fun searchHasBeenCancelled(): Boolean {
        logger.error { "This operation is not supported yet for remote usage view" }
        return false
    }

    override fun cancelCurrentSearch() {
        logger.error { "This operation is not supported yet for remote usage view" }
    }

    override fun associateProgress(indicator: ProgressIndicator) {
        logger.error { "This operation is not supported yet for remote usage view" }
    }

    override fun getSortedUsages(): List<Usage> {
        return usages.values.toList()
    }

    override fun waitForUpdateRequestsCompletion() {
        logger.error { "This operation is not supported yet for remote usage view" }
    }

    override fun setSearchInProgress(searchInProgress: Boolean) {
        // This coroutine is not added to jobList; it joins the recorded append and clear jobs so
        // the frontend sees the new state only after their usages are published.
        cs.launch(Dispatchers.EDT + ClientId.coroutineContext()) {
            jobList.joinAll()
            usageSession.isSearchComplete.set(!searchInProgress)
        }
    }

    /**
     * True while the frontend flag is unset or false; it turns false only once searchFinished or
     * setSearchInProgress(false) has set the flag to true.
     */
    override fun isSearchInProgress(): Boolean = usageSession.isSearchComplete.valueOrNull != true

    override fun addPerformOperationAction(
        processRunnable: Runnable,
        commandName: String?,
        cannotMakeString: String,
        shortDescription: String
    ) {
        // Delegates with checkReadOnlyStatus set to true.
        addPerformOperationAction(processRunnable, commandName, cannotMakeString, shortDescription, true)
    }

    override fun searchFinished() {
        cs.launch(Dispatchers.EDT + ClientId.coroutineContext()) {
            // Joins every recorded job so that the frontend is told the search is complete only
            // after all appended usages are in the model.
            jobList.joinAll()
            usageSession.isSearchComplete.set(true)
        }
    }

    override fun removeUsage(usage: Usage) {
        logger.error { "This operation is not supported yet for remote usage view" }
    }

    override fun selectUsages(usages: Array<out Usage>) {
        logger.error { "This operation is not supported yet for remote usage view" }
    }

    override fun getUsagesCount(): Int {
        // Counts the items in the frontend model list rather than the index map; the two grow
        // together inside the same EDT block in addUsages.
        return usageSession.usages.items.size
    }

    override fun removeUsagesBulk(usages: Collection<Usage>) {
        logger.error { "This operation is not supported yet for remote usage view" }
    }

    /**
     * Disposes this view through Disposer; dispose itself does nothing.
     */
    override fun close() = Disposer.dispose(this)
}
