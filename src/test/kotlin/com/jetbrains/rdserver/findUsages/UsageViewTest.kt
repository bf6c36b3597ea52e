package com.jetbrains.rdserver.findUsages

import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.ProjectUtil
import com.intellij.psi.PsiManager
import com.intellij.usageView.UsageInfo
import com.intellij.usages.FindUsagesProcessPresentation
import com.intellij.usages.UsageInfo2UsageAdapter
import com.intellij.usages.UsageSearcher
import com.intellij.usages.UsageTarget
import com.intellij.usages.UsageViewManager
import com.intellij.usages.UsageViewPresentation
import com.jetbrains.rd.ide.model.RdFindUsagesSession
import com.jetbrains.rd.ide.model.RdMergeableUsage
import com.jetbrains.rd.ide.model.RdUsageNavigationData
import com.jetbrains.rd.ide.model.findUsagesHost
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.daemon.Guest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path
import com.intellij.openapi.util.Factory

class UsageViewTest {
  private val target = object : UsageTarget {
    override fun getName() = "beta"
    override fun getPresentation(): ItemPresentation? = null
    override fun isValid() = true
    override fun navigate(requestFocus: Boolean) {}
    override fun canNavigate() = false
  }

  @Test
  fun `a guest's usage search shows in a find-usages view of its own, with each usage's place, opens the usage it picks in its editor, and can run again`() {
    Files.writeString(Path.of(TestHost.project.basePath!!, "Usages.txt"), "alpha beta\nbeta\n")
    val psiFile = runReadActionBlocking { PsiManager.getInstance(TestHost.project).findFile(ProjectUtil.guessProjectDir(TestHost.project)!!.findChild("Usages.txt")!!)!! }
    var searches = 0
    val searcher = Factory { searches++; UsageSearcher { p -> listOf(6, 11).forEach { p.process(UsageInfo2UsageAdapter(UsageInfo(psiFile, it, it + 4))) } } }
    val solution = Guest.solution
    Guest.connection.act {
      UsageViewManager.getInstance(TestHost.project)
        .searchAndShowUsages(arrayOf(target), searcher, FindUsagesProcessPresentation(UsageViewPresentation()), UsageViewPresentation(), null)
    }
    val session = waitFor("the guest's view") { solution.findUsagesHost.sessions.values.singleOrNull() } as RdFindUsagesSession
    fun places() = session.usages.items.flatten().map { it as RdMergeableUsage }.map { it.position.line to it.startOffset }
    waitFor("the search to complete") { (session.isSearchComplete.valueOrNull == true && places().size == 2).takeIf { it } }
    assertEquals(setOf(0 to 6, 1 to 11), places().toSet())
    assertEquals(listOf("beta"), session.targets.targets.map { it.name })

    val second = session.usages.items.flatten().single { it.startOffset == 11 }
    session.usages.navigateTo.sync(RdUsageNavigationData(second.index, true))
    val editor = waitFor("the usage opened for the guest") { TestHost.editorOf(Guest.client, "Usages.txt") as? TextEditor }
    assertEquals(11, TestHost.onEdt { editor.editor.caretModel.offset })

    Guest.connection.act { session.reRun.fire(Unit) }
    waitFor("the second search") { (searches == 2 && session.isSearchComplete.valueOrNull == true && places().size == 2).takeIf { it } }
  }
}
