/*
 * Checks that the controller can have language packs installed on the host through
 * languagePluginsSyncModel. A temporary repository directory with two zip files is named by a
 * system property. The client side answers which plugins it already has and records each
 * install-finished signal. Installs are then requested and their results, the copied files and the
 * recorded signals are checked.
 */
package com.jetbrains.rdserver.pluginsSync

import com.jetbrains.rd.ide.model.languagePluginsSyncModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.ide.Controller
import com.jetbrains.rdserver.settings.HostDirs
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BackendLanguagePluginsSyncManagerTest {
  @Test
  fun `the controller installs a language pack from the repository on the host, and hears of it only when it lacks the pack`() {
    // The repository lives under the host's root dir; the system property tells the host to take
    // plugins from it.
    val repository = Files.createDirectories(HostDirs.root.resolve("repository"))
    System.setProperty("ide.plugins.repository", repository.toString())
    Files.writeString(repository.resolve("com.intellij.ja.zip"), "pack")
    Files.writeString(repository.resolve("com.intellij.ko.zip"), "pack")
    val finished = CopyOnWriteArrayList<String>()
    val lifetime = LifetimeDefinition()
    try {
      val model = Controller.connection.act { protocol ->
        protocol.languagePluginsSyncModel.also {
          // The client reports that it already has only the Korean pack.
          it.isPluginInstalledOnClient.set { id -> id == "com.intellij.ko" }
          it.installOnBackendFinished.advise(lifetime) { id -> finished += id }
        }
      }
      Controller.appSession
      // The install handler may not be registered yet; runCatching turns a failed call into null,
      // so waitFor retries until it succeeds.
      assertTrue(waitFor("the install handler") { runCatching { runBlocking { model.installOnBackend.startSuspending("com.intellij.ko") } }.getOrNull() })
      assertTrue(runBlocking { model.installOnBackend.startSuspending("com.intellij.ja") })
      // The zip is copied into the host's config plugins dir with its content unchanged.
      assertEquals("pack", Files.readString(HostDirs.config.resolve("plugins/com.intellij.ja.zip")))
      waitFor("the client told") { finished.takeIf { it.isNotEmpty() } }
      // Only the Japanese pack is reported: the client already has the Korean one, so that install
      // is not announced.
      assertEquals(listOf("com.intellij.ja"), finished)
      assertTrue(runBlocking { model.isPluginInstalledOnBackend.startSuspending("com.intellij.ja") })

      // No zip for this id is in the repository, so the install reports false and writes nothing.
      assertFalse(runBlocking { model.installOnBackend.startSuspending("com.intellij.zh") })
      assertFalse(Files.exists(HostDirs.config.resolve("plugins/com.intellij.zh.zip")))
      assertFalse(runBlocking { model.isPluginInstalledOnBackend.startSuspending("com.intellij.zh") })
    }
    finally {
      // Ends the installOnBackendFinished subscription.
      lifetime.terminate()
    }
  }
}
