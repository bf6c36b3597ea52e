/*
 * Checks the breadcrumbs link between a host editor and a client's text control. The test opens a
 * file for the client and finds that client's text control in the documents model. It then builds
 * a breadcrumbs panel over the matching host text editor on the event dispatch thread. The
 * control's availability flag and crumb session follow the panel's life: first from the host's
 * caret, then from a session the client sets, and both are cleared once the panel is disposed.
 */
package com.jetbrains.rdserver.editors.crumbs

import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.util.Disposer
import com.intellij.xml.breadcrumbs.BreadcrumbsXmlWrapper
import com.jetbrains.rd.ide.editor.areCrumbsAvailable
import com.jetbrains.rd.ide.editor.crumbsSession
import com.jetbrains.rd.ide.model.CrumbSession
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.onEdt
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHost
import com.jetbrains.rdserver.requests.AreaClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BreadcrumbsTest {
  @Test
  fun `a breadcrumbs panel over the client's editor makes its crumbs available, sends the crumbs at the caret and those the client asks for, and takes them back when disposed`() {
    val connection = AreaClient.connection
    val (_, fileEditorId, textControlId) = AreaClient.openInEditor("Crumbs.txt", "crumbs\n")
    val textControl = connection.act { it.documentsOperationModel.documents[textControlId.documentId]!!.textControls[textControlId]!! }
    assertFalse(textControl.areCrumbsAvailable!!.value)

    val fileEditor = BackendFileEditorHost.getInstance(TestHost.projectSession(AreaClient.client)).getEditor(fileEditorId) as TextEditor
    val panel = onEdt {
      // The caret goes to offset 3 before the panel exists, so the first session the host
      // publishes carries offset 3.
      fileEditor.editor.caretModel.moveToOffset(3)
      BreadcrumbsXmlWrapper(fileEditor)
    }
    assertTrue(textControl.areCrumbsAvailable!!.value)
    onEdt { panel.queueUpdate() }
    val session = textControl.crumbsSession!!.value!!
    assertEquals(3, session.offset)
    // Plain text yields no crumbs, so a delivered empty list, not null, shows that the session was
    // answered.
    assertEquals(emptyList<Any>(), session.crumbs.valueOrNull)

    val asked = CrumbSession(5, 0)
    connection.act { textControl.crumbsSession!!.set(asked) }
    // The host fills in the crumbs of a session the client sets, so this polls that same object
    // until its crumbs arrive.
    assertEquals(emptyList<Any>(), TestHost.waitFor("the crumbs the client asked for") { asked.crumbs.valueOrNull })

    onEdt { Disposer.dispose(panel) }
    assertFalse(textControl.areCrumbsAvailable!!.value)
    assertNull(textControl.crumbsSession!!.value)
  }
}
