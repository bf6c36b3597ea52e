/*
 * Tests the remote API that restores the default settings: its backup path has to sit next to the
 * configuration directory. Starting the restore has to leave a marker file there and then ask the
 * application to exit for the restart. An application listener vetoes that exit, so the test JVM
 * keeps running.
 */
package com.jetbrains.rdserver.settings

import com.intellij.openapi.application.ApplicationListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.platform.rpc.backend.RemoteApiProvider
import com.jetbrains.rd.platform.codeWithMe.settings.defaults.DefaultSettingsApi
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DefaultSettingsApiTest {
  @Test
  fun `restoring the defaults marks the configuration for the next start and restarts the host`() {
    TestHost.project
    val config = HostDirs.config
    val api = RemoteApiProvider.implementation(DefaultSettingsApi._generated_RemoteApiDescriptor)!!
    // The backup is a sibling of the config directory with "-backup" appended, so .../config
    // becomes .../config-backup.
    assertEquals(config.resolveSibling("${config.fileName}-backup"), Path.of(runBlocking { api.getNextBackupPath() }))

    val exits = mutableListOf<Boolean>()
    val disposable = Disposer.newDisposable()
    ApplicationManager.getApplication().addApplicationListener(object : ApplicationListener {
      // Each exit attempt is recorded and refused; the list is synchronized because the attempt
      // may come from another thread.
      override fun canExitApplication(): Boolean = false.also { synchronized(exits) { exits += true } }
    }, disposable)
    try {
      runBlocking { api.initiateRestoringDefaultSettingsAndRestart() }
      // The marker file is written into the configuration directory.
      assertTrue(Files.exists(config.resolve(".restore-default-settings")))
      waitFor("the restart") { synchronized(exits) { exits.firstOrNull() } }
    }
    finally {
      // Disposing removes the vetoing listener.
      Disposer.dispose(disposable)
    }
  }
}
