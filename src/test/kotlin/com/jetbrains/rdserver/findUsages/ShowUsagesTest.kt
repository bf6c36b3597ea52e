package com.jetbrains.rdserver.findUsages

import com.intellij.find.actions.ShowUsagesActionHandler
import com.intellij.find.actions.ShowUsagesManager
import com.intellij.find.actions.ShowUsagesParameters
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.ui.awt.RelativePoint
import com.intellij.usageView.UsageInfo
import com.intellij.usages.UsageInfo2UsageAdapter
import com.intellij.usages.UsageSearcher
import com.intellij.usages.api.UsageSearchPresentation
import com.intellij.usages.impl.UsageViewPopup
import com.jetbrains.rd.ide.model.RdEditorScreenPositionPopupWindowContext
import com.jetbrains.rd.ide.model.RdMergeableUsage
import com.jetbrains.rd.ide.model.RdShowUsagesSession
import com.jetbrains.rd.ide.model.RdUsageNavigationData
import com.jetbrains.rd.ide.model.findUsagesHost
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.actions.ClientPoint
import com.jetbrains.rdserver.daemon.ClientEditor
import com.jetbrains.rdserver.daemon.Guest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ShowUsagesTest {
  @Test
  fun `a guest's show-usages popup reaches it at its point with the usages in scope, opens the usage it picks in its editor, and its requests run again in a chosen scope or in the Find tool window`() {
    val client = ClientEditor.open("ShowUsages.txt")
    val psiFile = runReadActionBlocking { PsiDocumentManager.getInstance(TestHost.project).getPsiFile(client.document.document)!! }
    val requests = CopyOnWriteArrayList<String>()
    val everything = GlobalSearchScope.everythingScope(TestHost.project)

    class Handler(override val selectedScope: GlobalSearchScope) : ShowUsagesActionHandler {
      override val maximalScope get() = everything
      override val presentation = object : UsageSearchPresentation { override val searchTargetString = "hello" }
      override fun createUsageSearcher() = UsageSearcher { p -> listOf(0, 2).forEach { p.process(UsageInfo2UsageAdapter(UsageInfo(psiFile, it, it + 3))) } }
      override fun navigateToSingleUsageImmediately() = false
      override fun findUsages() { requests += "find usages in ${selectedScope.displayName}" }
      override fun showDialog() { requests += "settings" }
      override fun withScope(searchScope: GlobalSearchScope) = Handler(searchScope)
    }

    val solution = Guest.solution
    val parameters = ShowUsagesParameters(TestHost.project, client.editor, RelativePoint(client.editor.contentComponent, ClientPoint(10, 20)), 100)
    val found = Guest.connection.act {
      ShowUsagesManager.getInstance(TestHost.project).showElementUsagesWithResult(parameters, Handler(everything), UsageViewPopup(TestHost.project, CoroutineScope(Dispatchers.Default)))
    }
    assertEquals(2, found.get(20, TimeUnit.SECONDS).size)
    fun sessions() = solution.findUsagesHost.sessions.values.filterIsInstance<RdShowUsagesSession>()
    fun RdShowUsagesSession.offsets() = usages.items.flatten().map { (it as RdMergeableUsage).startOffset }.sorted()
    val popup = waitFor("the popup on the client") { sessions().singleOrNull()?.takeIf { it.isSearchComplete.valueOrNull == true && it.offsets().size == 2 } }
    assertEquals("All Places" to "hello", popup.scopeName to popup.searchTargetString)
    assertEquals(RdEditorScreenPositionPopupWindowContext(client.id, 10, 20), popup.popupContext)
    assertEquals(listOf(0, 2), popup.offsets())

    popup.usages.navigateTo.sync(RdUsageNavigationData(popup.usages.items.flatten().single { it.startOffset == 2 }.index, true))
    val editor = waitFor("the usage opened for the guest") { TestHost.editorOf(Guest.client, "ShowUsages.txt") as? TextEditor }
    assertEquals(2, TestHost.onEdt { editor.editor.caretModel.offset })

    Guest.connection.act { popup.changeScope.fire(everything.displayName) }
    val again = waitFor("the popup in the chosen scope") { sessions().singleOrNull { it !== popup && it.isSearchComplete.valueOrNull == true } }
    assertEquals(listOf(0, 2), again.offsets())
    Guest.connection.act { again.runFindUsages.fire(Unit) }
    assertEquals(listOf("find usages in All Places"), requests)

    Guest.connection.act { solution.findUsagesHost.sessions.clear() }
  }
}
