/*
 * Tests how the one registered settings controller keeps values per client. Every read and write
 * runs under a client id set with ClientId.withClientId. The test sets a plain setting as the
 * controller and then as the host's local id, and sets a setting tagged as flowing only from the
 * backend as the local id. It then reads each setting back as the controller and as a guest.
 */
package com.jetbrains.rdserver.settings

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.settings.RemoteSettingInfo
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.PluginId
import com.intellij.platform.settings.DelegatedSettingsController
import com.intellij.platform.settings.RemoteSettingTag
import com.intellij.platform.settings.SetResult
import com.intellij.platform.settings.SettingDescriptor
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.ide.Controller
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SettingsStorageTest {
  /**
   * Exactly one controller has to be registered; single fails otherwise.
   */
  private val settings = ExtensionPointName<DelegatedSettingsController>("com.intellij.settingsController", DelegatedSettingsController::class.java)
    .extensionList.single()
  private val plugin = PluginId.getId("settings.test")

  private fun read(clientId: ClientId, key: SettingDescriptor<String>) = ClientId.withClientId(clientId) { settings.getItem(key).value }

  @Test
  fun `each client keeps its own settings, and the host's writes reach the controller, and guests only for host-owned shared settings`() {
    val controller = Controller.appSession.clientId
    val guestClient = TestHost.newClient("settings-guest")
    TestHost.connectGuest(guestClient).protocol
    // The guest's id is taken from its app session, which only exists once the host has let it in.
    val guest = waitFor("the guest's session") { ClientSessionsManager.getAppSession(guestClient.clientId) }.clientId

    val theme = SettingDescriptor<String>("theme", plugin)
    // Written under the controller's id, the value is seen by the controller and not by the guest,
    // which reads null.
    assertEquals(SetResult.DONE, ClientId.withClientId(controller) { settings.setItem(theme, "dark") })
    assertEquals("dark", read(controller, theme))
    assertEquals(null, read(guest, theme))

    // This setting carries the tag for settings that travel only from the backend.
    val font = SettingDescriptor<String>("font", plugin, listOf(RemoteSettingTag(RemoteSettingInfo(RemoteSettingInfo.Direction.OnlyFromBackend))))
    // Written as the host's local id, the tagged setting reaches both the controller and the
    // guest.
    ClientId.withClientId(ClientId.localId) { settings.setItem(font, "mono") }
    assertEquals("mono", read(controller, font))
    assertEquals("mono", read(guest, font))
    // An untagged setting written as the local id reaches the controller, and the guest still
    // reads null.
    ClientId.withClientId(ClientId.localId) { settings.setItem(theme, "light") }
    assertEquals("light", read(controller, theme))
    assertEquals(null, read(guest, theme))
  }
}
