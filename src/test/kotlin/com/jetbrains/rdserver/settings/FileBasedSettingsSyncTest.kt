/*
 * Drives the FileBasedSettingsSyncApi implementation in-process, found through RemoteApiProvider.
 * The first test reads, writes, backs up and deletes settings files and checks that paths outside
 * the options folder are refused. The second test reconnects the controller and collects the event
 * stream. It then writes through the application's storage manager before and after the initial
 * sync completes, and checks which changes reach the client.
 */
package com.jetbrains.rdserver.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.impl.stores.stateStore
import com.intellij.platform.rpc.backend.RemoteApiProvider
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.FileBasedSettingsSyncApi
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.SettingsFileBlob
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.SettingsFileEvent
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.ide.Controller
import fleet.rpc.core.Blob
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FileBasedSettingsSyncTest {
  /**
   * The implementation is looked up on every access; the !! fails the test if none is registered.
   */
  private val api get() = RemoteApiProvider.implementation(FileBasedSettingsSyncApi._generated_RemoteApiDescriptor)!!
  /**
   * Settings files are addressed by names relative to this folder.
   */
  private val options = HostDirs.config.resolve("options")

  @Test
  fun `the client reads and writes the host's settings files, only inside the options folder, and backs them up`() = runBlocking {
    assertEquals(options.toString(), api.getOptionsDirectoryPath())
    api.writeSettingsFile("editor.xml", Blob("<editor/>".toByteArray()))
    assertEquals("<editor/>", Files.readString(options.resolve("editor.xml")))
    assertArrayEquals("<editor/>".toByteArray(), api.readSettingsFiles(listOf("editor.xml")).single().bytes)
    // The relative path would resolve to the config folder beside options; the test expects
    // nothing to be written there.
    api.writeSettingsFile("../outside.xml", Blob("x".toByteArray()))
    assertFalse(Files.exists(HostDirs.config.resolve("outside.xml")))
    // A path that leaves options and comes back into it reads as zero bytes, not as the file just
    // written.
    assertEquals(0, api.readSettingsFile("../config/options/editor.xml").bytes.size)
    // The backup call returns a path string that must name an existing regular file.
    assertTrue(Files.isRegularFile(Path.of(api.createSettingsBackup())))
    // Updating a file with an empty blob deletes it rather than leaving an empty file.
    api.updateSettingsFiles(listOf(SettingsFileBlob("editor.xml", Blob(ByteArray(0)))))
    assertFalse(Files.exists(options.resolve("editor.xml")))
  }

  @Test
  fun `after a first initial sync the host's own settings file changes go to the client once, except machine-bound ones, also after the controller reconnects`() = runBlocking {
    val before = Controller.appSession
    // Dropping the controller connection forces a reconnect; the wait ends once appSession is a
    // new object, compared by identity.
    Controller.connection.terminate()
    TestHost.waitFor("the controller back") { Controller.appSession.takeIf { it !== before } }
    val events = CopyOnWriteArrayList<SettingsFileEvent>()
    // UNDISPATCHED runs the collector at once up to its first suspension, so the subscription
    // exists before the first write below.
    val collector = launch(start = CoroutineStart.UNDISPATCHED) { api.getSettingsFileEvents().collect { events += it } }
    val storage = ApplicationManager.getApplication().stateStore.storageManager
    // Written before the initial sync completes, so this change is not among the expected events.
    storage.write("keymap.xml", "before".toByteArray(), RoamingType.DEFAULT)
    api.onInitialSyncCompleted()
    assertTrue(api.hasInitialSyncCompletedBefore())
    storage.write("other.xml", "ignored".toByteArray(), RoamingType.DEFAULT)
    // A PER_OS file is the machine-bound kind that the test expects to stay on the host.
    storage.write("fonts.xml", "ignored".toByteArray(), RoamingType.PER_OS)
    storage.write("keymap.xml", "after".toByteArray(), RoamingType.DEFAULT)
    storage.delete("keymap.xml", RoamingType.DEFAULT)
    // Only the later write of keymap.xml and its deletion should reach the client.
    val expected = listOf(SettingsFileEvent.Update.Written("keymap.xml", Blob("after".toByteArray())), SettingsFileEvent.Update.Deleted("keymap.xml"))
    // Polls every 20 ms for up to 10 s until two events have arrived.
    withTimeout(10_000) { while (events.size < 2) delay(20) }
    // The extra pause gives any unexpected third event time to arrive before the count is checked.
    delay(500)
    // Each event is emitted from a coroutine of its own, so their order is not fixed.
    assertEquals(expected.size, events.size)
    assertEquals(expected.toSet(), events.toSet())
    // runBlocking waits for its child coroutines, and the collector only ends when cancelled, so
    // the test would not return without this.
    collector.cancel()
  }
}
