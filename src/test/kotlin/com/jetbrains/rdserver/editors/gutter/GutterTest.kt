package com.jetbrains.rdserver.editors.gutter

import com.jetbrains.codeWithMe.model.RdFindFileParams
import com.jetbrains.codeWithMe.model.vfsModel
import com.jetbrains.rd.ide.model.DocumentPositionInfo
import com.jetbrains.rd.ide.model.EditorGutterTextAnnotationsModel
import com.jetbrains.rd.ide.model.RdTextRange
import com.jetbrains.rd.ide.model.RequestCompositeQuery
import com.jetbrains.rd.ide.model.SuccessfulRequestComposite
import com.jetbrains.rd.ide.model.TextEditorModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.fileEditorsModel
import com.jetbrains.rd.ide.model.rdGutterModel
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.document.toSynchronizerOrNull
import com.jetbrains.rdserver.requests.AreaClient
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GutterTest {
  @Test
  fun `the gutter of the client's editor answers the line numbers and annotations of the lines the client shows`() {
    val connection = AreaClient.connection
    TestHost.loadProject(connection)
    val base = TestHost.project.basePath!!
    Files.writeString(Path.of(base, "Gutter.txt"), "one\ntwo\nthree\n")
    val fileId = connection.act { it.vfsModel.findFile.sync(RdFindFileParams(null, "$base/Gutter.txt", false, false))!!.fileId }
    val fileEditors = connection.act { TestHost.solution(it).fileEditorsModel }
    val compositeId = (fileEditors.requestComposite.sync(RequestCompositeQuery(fileId, null)) as SuccessfulRequestComposite).compositeId
    val textControlId = (connection.act { fileEditors.composites[compositeId]!!.editors.single().model } as TextEditorModel).textControlId
    val textControl = connection.act { it.documentsOperationModel.documents[textControlId.documentId]!!.textControls[textControlId]!! }

    val gutter = EditorGutterTextAnnotationsModel()
    connection.act { textControl.rdGutterModel.textAnnotationsModel.set(gutter) }
    waitFor("the line number mode") { gutter.customLineNumbers.valueOrNull }
    val version = textControlId.documentId.toSynchronizerOrNull(AreaClient.session)!!.version!!

    val lines = gutter.getCustomLineNumbers.sync(DocumentPositionInfo(version, RdTextRange(4, 9)))
    assertEquals(listOf("2" to 4, "3" to 8), lines.lines.map { it.primary to it.startOffset })
    assertEquals(version, lines.docVersion)
    assertEquals(emptyList<Any>(), gutter.getLinesAnnotations.sync(DocumentPositionInfo(version, RdTextRange(0, 9))).annotations)
  }
}
