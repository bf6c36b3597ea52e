/*
 * Answers two protocol calls from the client for console output: highlighting text with console
 * and stack-trace filters, and navigating a hyperlink the client clicked. Both calls run the same
 * filter pass over the text in a non-blocking read action on the application executor, with
 * documents committed, and stop once the service lifetime ends. Filter results become highlighter
 * or hyperlink models tagged with ids from a shared counter. Navigation does not keep earlier
 * results: it reruns the filters on the same text and kind, then picks the item whose rebuilt
 * model equals the clicked hyperlink.
 */
package com.jetbrains.rdserver.filters

import com.intellij.execution.filters.CompositeFilter
import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.execution.impl.EditorHyperlinkSupport
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.unscramble.AnalyzeStacktraceUtil
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.FilterHighlighterModel
import com.jetbrains.rd.ide.model.FilterHighlighterModelBase
import com.jetbrains.rd.ide.model.FilterHyperlinkModel
import com.jetbrains.rd.ide.model.FilterKind
import com.jetbrains.rd.ide.model.getFilterProviderModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.core.getProtocolModel
import com.jetbrains.rdserver.daemon.BackendHighlighterRegistrationsHost
import com.jetbrains.rdserver.daemon.toModel

class BackendConsoleFilterHost(private val session: ClientProjectSession) : LifetimedService() {
  companion object {
    private val LOG = Logger.getInstance(BackendConsoleFilterHost::class.java)
  }

  init {
    // The model is bound on the UI thread, scoped to the service lifetime, so the handlers below
    // are removed when the service ends.
    serviceLifetime.launchOnUi {
      bindWithModel()
    }
  }

  /**
   * Bumped once per result item in applyFilter and never reset. An id is used up even when that
   * item's model turns out to be null.
   */
  private var idCounter: Long = 0

  private fun bindWithModel() {
    getFilterProviderModel(session.getProtocolModel()).apply {
      // The clicked hyperlink's own id is passed to createModel, so equality can only match on
      // kind, offsets and attributes. If no item matches, the result is null and nothing is
      // navigated.
      navigate.advise(serviceLifetime) { filterHyperlinkContext ->
        ReadAction.nonBlocking<Filter.ResultItem> {
          val resultItems = calculateItems(filterHyperlinkContext.text, filterHyperlinkContext.filterKind)
          resultItems.firstOrNull { resultItem ->
            val model = resultItem.createModel(filterHyperlinkContext.hyperlink.id)
            model == filterHyperlinkContext.hyperlink
          }
        }.expireWhen { serviceLifetime.isNotAlive }
          .withDocumentsCommitted(session.project)
          .finishOnUiThread(ModalityState.any()) { targetItem ->
            targetItem?.hyperlinkInfo?.navigate(session.project)
          }
          .submit(AppExecutorUtil.getAppExecutorService())
      }

      // Returns the task at once and completes it later from the read action, so the protocol
      // thread never waits on the filters.
      applyFilter.set { _, filterParameters ->
        val promise = RdTask<List<FilterHighlighterModelBase>>()
        ReadAction.nonBlocking {
          // Any exception is logged and turned into an empty list, so the client still gets an
          // answer.
          val result = runCatching {
            val resultItems = calculateItems(filterParameters.text, filterParameters.filterKind)

            resultItems.mapNotNull { resultItem ->
              val created = resultItem.createModel(idCounter++)
              created
            }
          }
          promise.set(result.getOrLogException(LOG) ?: emptyList())
        }.expireWhen { serviceLifetime.isNotAlive }
          .withDocumentsCommitted(session.project)
          .submit(AppExecutorUtil.getAppExecutorService())

        promise
      }
    }
  }

  private fun calculateItems(text: String, filterKind: FilterKind): List<Filter.ResultItem> {
    // A read-only document gives line offsets that line up with the client's text.
    val document = DocumentImpl(text, true).apply {
      setReadOnly(true)
    }
    val filter = createFilter(filterKind)

    val result = mutableListOf<Filter.ResultItem>()
    for (line in 0 until document.lineCount) {
      val startOffset = document.getLineStartOffset(line)
      val text = EditorHyperlinkSupport.getLineText(document, line, true)

      // Each line is filtered separately, with the document offset where that line ends, end of
      // line included. For example, a 6-character line that starts at offset 10 is passed 16.
      filter.applyFilter(text, startOffset + text.length)?.resultItems?.let {
        result.addAll(it)
      }
    }
    // Heavy filters run once over the whole document, not once per line.
    if (filter.shouldRunHeavy()) {
      filter.applyHeavyFilter(document, 0, 0) { item ->
        result.addAll(item.resultItems)
      }
    }
    return result
  }

  @Suppress("UnstableApiUsage")
  private fun createFilter(filterKind: FilterKind): CompositeFilter {
    val project = session.project

    // All selects both the stack-trace filters and the console filters.
    val stacktraceFilters = if (filterKind == FilterKind.StackTrace || filterKind == FilterKind.All) {
      AnalyzeStacktraceUtil.EP_NAME.getExtensions(project)
    } else emptyList()

    val consoleFilters = if (filterKind == FilterKind.Console || filterKind == FilterKind.All) {
      ConsoleFilterProvider.FILTER_PROVIDERS.extensionList.flatMap { provider ->
        provider.getDefaultFilters(project).toList()
      }
    } else emptyList()

    return CompositeFilter(project, stacktraceFilters + consoleFilters)
  }

  private fun Filter.ResultItem.createModel(id: Long): FilterHighlighterModelBase? {
    val scheme = EditorColorsManager.getInstance().globalScheme
    // Only items that carry followed-hyperlink attributes get the fixed followed-hyperlink key.
    val isHyperlink = followedHyperlinkAttributes != null
    val attributesKey = if (isHyperlink) {
      CodeInsightColors.FOLLOWED_HYPERLINK_ATTRIBUTES
    } else {
      // Recover the key from the item's raw attributes; this may fail and yield null
      tryRecoverKey(scheme, highlightAttributes)
    }

    // A hyperlink always yields a model and falls back to the plain hyperlink key when no key was
    // found.
    hyperlinkInfo?.let { info ->
      val attributesKeyNonNull = attributesKey ?: CodeInsightColors.HYPERLINK_ATTRIBUTES
      return FilterHyperlinkModel(
        isNavigatable = info.includeInOccurenceNavigation(),
        highlighterType = attributesKeyNonNull.toModel(),
        id = id,
        properties = BackendHighlighterRegistrationsHost.createDefaultProperties(attributesKeyNonNull),
        textStartOffset = highlightStartOffset,
        textEndOffset = highlightEndOffset
      )
    }

    // A plain highlight with no key gives null, and mapNotNull in applyFilter drops it.
    if (attributesKey == null) {
      LOG.warn("Couldn't recover the attributes key for $highlightAttributes")
      return null
    }

    return FilterHighlighterModel(
      highlighterType = attributesKey.toModel(),
      id = id,
      properties = BackendHighlighterRegistrationsHost.createDefaultProperties(attributesKey),
      textStartOffset = highlightStartOffset,
      textEndOffset = highlightEndOffset
    )
  }
}
