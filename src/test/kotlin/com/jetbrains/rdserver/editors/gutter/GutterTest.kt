/*
 * Checks that the host answers gutter queries for a client's text control. The test gives the
 * control a fresh annotations model and waits until the host has filled its line-number mode. It
 * then asks, under the document's current version, for line numbers and for annotations over a
 * text range of a three-line file.
 */
package com.jetbrains.rdserver.editors.gutter

import com.jetbrains.rd.ide.model.DocumentPositionInfo
import com.jetbrains.rd.ide.model.EditorGutterTextAnnotationsModel
import com.jetbrains.rd.ide.model.RdTextRange
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.rdGutterModel
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.document.toSynchronizerOrNull
import com.jetbrains.rdserver.requests.AreaClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GutterTest {
  @Test
  fun `the gutter of the client's editor answers the line numbers and annotations of the lines the client shows`() {
    val connection = AreaClient.connection
    val (_, _, textControlId) = AreaClient.openInEditor("Gutter.txt", "one\ntwo\nthree\n")
    val textControl = connection.act { it.documentsOperationModel.documents[textControlId.documentId]!!.textControls[textControlId]!! }

    val gutter = EditorGutterTextAnnotationsModel()
    connection.act { textControl.rdGutterModel.textAnnotationsModel.set(gutter) }
    // Polling this property waits until the host has bound the model, which the synchronous calls
    // below rely on.
    waitFor("the line number mode") { gutter.customLineNumbers.valueOrNull }
    val version = textControlId.documentId.toSynchronizerOrNull(AreaClient.session)!!.version!!

    val lines = gutter.getCustomLineNumbers.sync(DocumentPositionInfo(version, RdTextRange(4, 9)))
    // In "one\ntwo\nthree\n" the range 4 to 9 covers the second line, starting at offset 4, and
    // the third, starting at 8, so the answer lists "2" at 4 and "3" at 8.
    assertEquals(listOf("2" to 4, "3" to 8), lines.lines.map { it.primary to it.startOffset })
    assertEquals(version, lines.docVersion)
    // Plain text gets no annotations, so the answer is an empty list.
    assertEquals(emptyList<Any>(), gutter.getLinesAnnotations.sync(DocumentPositionInfo(version, RdTextRange(0, 9))).annotations)
  }
}
