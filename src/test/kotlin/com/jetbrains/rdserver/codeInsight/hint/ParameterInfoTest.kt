/*
 * Creates a parameter info controller for a guest's editor with a handler whose signatures are
 * plain strings. It checks that the controller is a BackendParameterInfoController, that the
 * signature reaches the client's parameter info model split into parameter ranges with the current
 * one marked, and that hiding and disposing the controller clears the model.
 */
package com.jetbrains.rdserver.codeInsight.hint

import com.intellij.codeInsight.hint.ParameterInfoControllerProvider
import com.intellij.codeWithMe.ClientId
import com.intellij.lang.parameterInfo.ParameterInfoHandler
import com.intellij.lang.parameterInfo.ParameterInfoUIContext
import com.intellij.lang.parameterInfo.UpdateParameterInfoContext
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.jetbrains.rd.ide.model.SignatureItem
import com.jetbrains.rd.ide.model.parameterInfoModel
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.daemon.ClientEditor
import com.jetbrains.rdserver.daemon.Guest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Test

class ParameterInfoTest {
  /** A language's parameter info: each signature is its text, with its second parameter current. */
  private class Signatures : ParameterInfoHandler<PsiElement, String> {
    /**
     * Highlights from just after the first comma to the end: for "int a, int b", `indexOf(',')` is
     * 5, so the highlight is 6 to 12.
     */
    override fun updateUI(p: String, context: ParameterInfoUIContext) {
      context.setupUIComponentPresentation(p, p.indexOf(',') + 1, p.length, false, false, false, null)
    }

    /**
     * Does nothing; the test drives the controller directly, without looking up elements.
     */
    override fun processFoundElementForUpdatingParameterInfo(parameterOwner: PsiElement?, context: UpdateParameterInfoContext) {}

    override fun updateParameterInfo(parameterOwner: PsiElement, context: UpdateParameterInfoContext) {}
  }

  @Test
  fun `parameter info shown in a client's editor goes to the client's parameter info model, split into parameters, and goes when hidden`() {
    val client = ClientEditor.open("Params.txt")
    // The PSI file of the client's document serves as the parameter owner.
    val owner = TestHost.onEdt { PsiDocumentManager.getInstance(TestHost.project).getPsiFile(client.document.document)!! }
    val controller = TestHost.onEdt {
      // Created under the guest's client id, so the provider gives the backend controller checked
      // below.
      ClientId.withClientId(Guest.client.clientId) {
        // Offset 0, one signature "int a, int b", and the Signatures handler.
        ParameterInfoControllerProvider.createParameterInfoController(TestHost.project, client.editor, 0, arrayOf("int a, int b"), null, owner, Signatures(), true, false)
      }
    }
    assertInstanceOf(BackendParameterInfoController::class.java, controller)

    val model = client.textControl.parameterInfoModel
    // Waits until the client's model has a context with at least one signature.
    val context = waitFor("the parameter info on the client") { model.parameterInfo.value?.context?.valueOrNull?.takeIf { it.signatures.isNotEmpty() } }
    // Parameters start at 0 and 6 and end at 6 and 12; the highlight 6 to 12 equals the second
    // parameter's range, so the current index is 1.
    assertEquals(listOf(SignatureItem("int a, int b", listOf(0, 6), listOf(6, 12), 1, false, false)), context.signatures)

    TestHost.onEdt { controller.hideHint(); Disposer.dispose(controller) }
    // Hiding and disposing clear the model at once; no wait is needed.
    assertEquals(null, model.parameterInfo.value)
  }
}
