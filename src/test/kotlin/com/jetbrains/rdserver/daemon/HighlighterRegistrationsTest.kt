/*
 * Builds a client-side default registry, subscribes to its severities and colour scheme, and
 * installs it as the registry of the host's highlighter registration model over the guest
 * connection. The host then fills the registry. The test checks the names of the severities and
 * the scheme entry for a key it defined, and then waits for the host to report that the backend is
 * ready.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.colors.impl.AbstractColorsScheme
import com.intellij.openapi.editor.markup.TextAttributes
import com.jetbrains.ide.model.highlighterRegistration.ColorsSchemeModel
import com.jetbrains.ide.model.highlighterRegistration.DefaultRegistryModel
import com.jetbrains.ide.model.highlighterRegistration.HighlightSeverityModel
import com.jetbrains.ide.model.highlighterRegistration.IdeaTextAttributesKey
import com.jetbrains.ide.model.highlighterRegistration.highlighterRegistrationHostModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.TestHost.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Color
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class HighlighterRegistrationsTest {
  @Test
  fun `the client's default registry gets the severities and each colour scheme with the keys it defines and their fallbacks`() {
    val fallback = TextAttributesKey.createTextAttributesKey("DAEMON_TEST_BASE")
    // The key has a fallback, so the scheme entry sent for it must carry that fallback as a nested
    // key model.
    val key = TextAttributesKey.createTextAttributesKey("DAEMON_TEST_KEY", fallback)
    (EditorColorsManager.getInstance().globalScheme as AbstractColorsScheme).setAttributes(key, TextAttributes(Color.RED, null, 0))
    val severities = CompletableFuture<List<HighlightSeverityModel>>()
    val schemes = CompletableFuture<ColorsSchemeModel>()
    // Both futures are subscribed before the registry is set on the host model. The host's first
    // values therefore complete them, and complete ignores any later values.
    val host = Guest.connection.act { protocol ->
      val registry = DefaultRegistryModel()
      registry.severities.advise(Lifetime.Eternal) { severities.complete(it) }
      registry.colorsScheme.advise(Lifetime.Eternal) { schemes.complete(it) }
      protocol.highlighterRegistrationHostModel.also { it.registry.set(registry) }
    }
    // The expected order runs from the mildest severity to the most severe, and the list must
    // match exactly.
    assertEquals(listOf("INFORMATION", "WEAK WARNING", "WARNING", "ERROR"), severities.get(20, TimeUnit.SECONDS).map { it.name })
    // single() fails if the test key is missing from the scheme or appears more than once.
    val entry = schemes.get(20, TimeUnit.SECONDS).attributes.single { (it.key as IdeaTextAttributesKey).externalName == "DAEMON_TEST_KEY" }
    // The fallback is the first argument, and the base key has no fallback of its own, so its
    // model nests null.
    assertEquals(IdeaTextAttributesKey(IdeaTextAttributesKey(null, "DAEMON_TEST_BASE"), "DAEMON_TEST_KEY"), entry.key)
    // takeIf maps false to null, so the wait only gets a non-null value once backendReady is true.
    assertTrue(waitFor("the host to be ready") { host.backendReady.value.takeIf { it } })
  }
}
