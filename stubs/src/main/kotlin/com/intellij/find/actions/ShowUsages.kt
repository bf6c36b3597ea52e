// Stand-in for the IDE platform: the Show Usages popup (its parameters, the search behind it, and the manager that fills its usage view).
package com.intellij.find.actions

import com.intellij.find.findUsages.FindUsagesManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.ui.awt.RelativePoint
import com.intellij.usages.Usage
import com.intellij.usages.UsageSearcher
import com.intellij.usages.api.UsageSearchPresentation
import com.intellij.usages.impl.UsageViewImpl
import com.intellij.util.Processor
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

/** Where the popup shows and how many usages it lists at most. */
data class ShowUsagesParameters(val project: Project, val editor: Editor?, val popupPosition: RelativePoint, val maxUsages: Int) {
  fun moreUsages(): ShowUsagesParameters = copy(maxUsages = maxUsages * 2)
}

/** The search a Show Usages popup runs, and what it offers around it. */
interface ShowUsagesActionHandler {
  val selectedScope: GlobalSearchScope
  val maximalScope: GlobalSearchScope
  val presentation: UsageSearchPresentation
  fun createUsageSearcher(): UsageSearcher
  fun navigateToSingleUsageImmediately(): Boolean
  /** Runs the search in the Find tool window instead. */
  fun findUsages()
  /** Shows the search options. */
  fun showDialog()
  /** The same search in another scope, if it can run there. */
  fun withScope(searchScope: GlobalSearchScope): ShowUsagesActionHandler?
  /** Parameters that list more usages, if there are more to list. */
  fun moreUsages(parameters: ShowUsagesParameters): ShowUsagesParameters? = parameters.moreUsages()
}

/** Fills the usage view of a Show Usages popup for the current client. */
open class ShowUsagesManager {
  open fun showElementUsagesWithResult(parameters: ShowUsagesParameters, actionHandler: ShowUsagesActionHandler, usageView: UsageViewImpl): Future<Collection<Usage>> {
    val result = CompletableFuture<Collection<Usage>>()
    val usages = ArrayList<Usage>()
    usageView.setSearchInProgress(true)
    FindUsagesManager.startProcessUsages(ProgressIndicatorBase(), parameters.project, actionHandler.createUsageSearcher(), Processor {
      synchronized(usages) {
        if (usages.size >= parameters.maxUsages) return@Processor false
        usages.add(it)
      }
      usageView.appendUsage(it)
      true
    }) {
      usageView.searchFinished()
      result.complete(synchronized(usages) { usages.toList() })
    }
    return result
  }

  companion object {
    private val DEFAULT = ShowUsagesManager()

    @JvmStatic
    fun getInstance(project: Project): ShowUsagesManager = project.getService(ShowUsagesManager::class.java) ?: DEFAULT
  }
}
