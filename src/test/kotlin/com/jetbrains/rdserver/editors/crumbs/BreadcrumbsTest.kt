package com.jetbrains.rdserver.editors.crumbs

import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.util.Disposer
import com.intellij.xml.breadcrumbs.BreadcrumbsXmlWrapper
import com.jetbrains.codeWithMe.model.RdFindFileParams
import com.jetbrains.codeWithMe.model.vfsModel
import com.jetbrains.rd.ide.editor.areCrumbsAvailable
import com.jetbrains.rd.ide.editor.crumbsSession
import com.jetbrains.rd.ide.model.RequestCompositeQuery
import com.jetbrains.rd.ide.model.SuccessfulRequestComposite
import com.jetbrains.rd.ide.model.TextEditorModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.fileEditorsModel
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.onEdt
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHost
import com.jetbrains.rdserver.requests.AreaClient
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BreadcrumbsTest {
  @Test
  fun `a breadcrumbs panel over the client's editor makes its crumbs available, sends the crumbs at the caret, and takes them back when disposed`() {
    val connection = AreaClient.connection
    TestHost.loadProject(connection)
    val base = TestHost.project.basePath!!
    Files.writeString(Path.of(base, "Crumbs.txt"), "crumbs\n")
    val fileId = connection.act { it.vfsModel.findFile.sync(RdFindFileParams(null, "$base/Crumbs.txt", false, false))!!.fileId }
    val fileEditors = connection.act { TestHost.solution(it).fileEditorsModel }
    val compositeId = (fileEditors.requestComposite.sync(RequestCompositeQuery(fileId, null)) as SuccessfulRequestComposite).compositeId
    val (fileEditorId, editorModel) = connection.act { fileEditors.composites[compositeId]!!.editors.single() }
    val textControlId = (editorModel as TextEditorModel).textControlId
    val textControl = connection.act { it.documentsOperationModel.documents[textControlId.documentId]!!.textControls[textControlId]!! }
    assertFalse(textControl.areCrumbsAvailable!!.value)

    val fileEditor = BackendFileEditorHost.getInstance(TestHost.projectSession(AreaClient.client)).getEditor(fileEditorId) as TextEditor
    val panel = onEdt {
      fileEditor.editor.caretModel.moveToOffset(3)
      BreadcrumbsXmlWrapper(fileEditor)
    }
    assertTrue(textControl.areCrumbsAvailable!!.value)
    onEdt { panel.queueUpdate() }
    val session = textControl.crumbsSession!!.value!!
    assertEquals(3, session.offset)
    assertEquals(emptyList<Any>(), session.crumbs.valueOrNull)

    onEdt { Disposer.dispose(panel) }
    assertFalse(textControl.areCrumbsAvailable!!.value)
    assertNull(textControl.crumbsSession!!.value)
  }
}
