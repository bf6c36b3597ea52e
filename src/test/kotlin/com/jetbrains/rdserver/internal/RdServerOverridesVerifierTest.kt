/*
 * Checks two things about RdServerOverridesVerifier: constructing it throws
 * ExtensionNotApplicableException while idea.is.internal is unset, and with the property set,
 * running execute on the project writes nothing naming the verifier class to System.err.
 */
package com.jetbrains.rdserver.internal

import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.jetbrains.rdserver.TestHost
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RdServerOverridesVerifierTest {
  @Test
  fun `the overrides check finds the backend services in internal mode and is not applicable outside it`() {
    val project = TestHost.project
    assertThrows<ExtensionNotApplicableException> { RdServerOverridesVerifier() }

    val err = System.err
    val captured = ByteArrayOutputStream()
    System.setProperty("idea.is.internal", "true")
    System.setErr(PrintStream(captured, true))
    try {
      runBlocking { RdServerOverridesVerifier().execute(project) }
    }
    finally {
      System.setErr(err)
      System.clearProperty("idea.is.internal")
    }
    assertFalse(captured.toString().contains(RdServerOverridesVerifier::class.java.name), captured.toString())
  }
}
