/*
 * Registers an action that shows a lookup with "alpha" and "beta" and calls it from the client's
 * editor. It checks that the lookup is mirrored to the client's lookup model, that the same lookup
 * stays active after a document edit, and that the client choosing an item completes it on the
 * host and closes the lookup on both sides.
 */
package com.jetbrains.rdserver.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.lookupModel
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.daemon.ClientEditor
import com.jetbrains.rdserver.daemon.Guest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class LookupMirrorTest {
  /**
   * A lookup item that only has its lookup string.
   */
  private class Item(private val text: String) : LookupElement() {
    override fun getLookupString() = text
  }

  @Test
  fun `a lookup the client's action shows on the host in its editor is mirrored to the client, outlives edits, and the client's choice finishes it on the host, in place of the word typed`() {
    val client = ClientEditor.open("Lookup.txt")
    val chosen = CompletableFuture<LookupElement>()
    val showLookup = object : AnAction() {
      override fun actionPerformed(e: AnActionEvent) {
        // Shows the lookup in the editor the host passes with the event, and completes `chosen`
        // with the item once one is selected.
        LookupManager.getInstance(e.project!!).showLookup(e.getData(CommonDataKeys.EDITOR)!!, listOf(Item("alpha"), Item("beta")))
          .addLookupListener(object : LookupListener { override fun itemSelected(item: LookupElement) { chosen.complete(item) } })
      }
    }
    // Registered only for the call; the `finally` removes it even if the call fails, while the
    // lookup it showed stays open.
    ActionManager.getInstance().registerAction("Test.ShowLookup", showLookup)
    try {
      // `callAction` runs the action in this client's editor on the host and returns the one
      // response.
      assertInstanceOf(RdSuccessResponse::class.java, client.callAction("Test.ShowLookup"))
    }
    finally {
      ActionManager.getInstance().unregisterAction("Test.ShowLookup")
    }
    // Kept so the edit below can be checked not to replace or close the lookup.
    val lookup = LookupManager.getInstance(TestHost.project).activeLookup
    val lookupModel = client.textControl.lookupModel
    // Waits until both items are in the client's lookup model.
    val model = waitFor("the lookup on the client") { lookupModel.customLookup.value?.takeIf { it.items.value.size == 2 } }
    assertEquals(listOf("alpha", "beta"), model.items.value.map { it.text })
    assertEquals(0, model.selectedIndex.value)

    // Inserting at 0 changes the document while the lookup is open.
    TestHost.onEdt { client.document.document.insertString(0, "x") }
    assertSame(lookup, LookupManager.getInstance(TestHost.project).activeLookup)

    // Index 1 is "beta".
    Guest.connection.act { model.itemReleased.fire(1) }
    assertEquals("beta", chosen.get(20, TimeUnit.SECONDS).lookupString)
    // The inserted "x" is what gets replaced: "xhello\n" becomes "betahello\n".
    assertEquals("betahello\n", client.document.document.text)
    // Closing reaches the client asynchronously, so the test waits for its lookup model to become
    // null.
    waitFor("the lookup gone on the client") { (lookupModel.customLookup.value == null).takeIf { it } }
    assertNull(LookupManager.getInstance(TestHost.project).activeLookup)
  }
}
