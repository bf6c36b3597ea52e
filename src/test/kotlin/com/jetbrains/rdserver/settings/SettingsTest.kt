/*
 * Tests the settings traffic between clients and the host: locale and region in both directions
 * and the data-sharing consent. It also covers the helper info query and where the settings dialog
 * request goes. The controller's values are applied on the host, while a guest's are ignored.
 * Client-side changes go through the connection's act, and the host side is then polled with
 * waitFor, because the values arrive asynchronously.
 */
package com.jetbrains.rdserver.settings

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.Region
import com.intellij.ide.RegionSettings
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.ide.gdpr.ConsentOptions
import com.intellij.l10n.LocalizationStateService
import com.intellij.openapi.components.service
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.util.Disposer
import com.intellij.platform.split.settings.SHOW_SETTINGS_REMOTE_TOPIC
import com.intellij.platform.split.settings.ShowSettingsRequest
import com.jetbrains.codeWithMe.model.SyncedSettingsModel
import com.jetbrains.rd.ide.model.HelperInfoRequest
import com.jetbrains.rd.ide.model.LocaleAndRegionModel
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.ide.Controller
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SettingsTest {
  @Test
  fun `the controller learns the host's locale and region, and sets them, while an unknown region leaves the region as it is`() {
    // Polled until the host has published its locale and region to the controller.
    val initial = waitFor("the host's locale and region") { Controller.connection.act { it.settingsModel.backendLocaleAndRegion.valueOrNull } }
    assertEquals(LocaleAndRegionModel(LocalizationStateService.getInstance().selectedLocale, RegionSettings.getRegion().externalName()), initial)
    Controller.connection.act { it.settingsModel.frontendLocaleAndRegion.set(LocaleAndRegionModel("de", "europe")) }
    // The region name "europe" has to map to Region.EUROPE; the locale "de" is checked once the
    // region has arrived.
    waitFor("the region") { RegionSettings.getRegion().takeIf { it == Region.EUROPE } }
    assertEquals("de", LocalizationStateService.getInstance().selectedLocale)
    Controller.connection.act { it.settingsModel.frontendLocaleAndRegion.set(LocaleAndRegionModel("fr", "atlantis")) }
    // "atlantis" is no known region; waiting for the locale "fr" proves the message was handled,
    // and the region has to stay EUROPE.
    waitFor("the locale") { LocalizationStateService.getInstance().selectedLocale.takeIf { it == "fr" } }
    assertEquals(Region.EUROPE, RegionSettings.getRegion())
  }

  @Test
  fun `a guest's locale, region and data sharing choice change nothing on the host`() {
    val guest = TestHost.connectGuest(TestHost.newClient("settings-visitor")).also { it.protocol }
    val region = RegionSettings.getRegion()
    val locale = LocalizationStateService.getInstance().selectedLocale
    val consent = ConsentOptions.getInstance().isSendingUsageStatsAllowed
    guest.act { protocol ->
      protocol.settingsModel.frontendLocaleAndRegion.set(LocaleAndRegionModel("ja", "china"))
      // The extension is created on the guest's protocol if it isn't there yet, and the
      // data-sharing flag is set opposite to the host's consent.
      protocol.getOrCreateExtension(SyncedSettingsModel::class) { SyncedSettingsModel() }.dataSharingEnabled.set(!consent)
    }
    // There is no change to wait for, so a fixed pause gives the host time to handle the guest's
    // messages before checking that nothing changed.
    Thread.sleep(300)
    assertEquals(region, RegionSettings.getRegion())
    assertEquals(locale, LocalizationStateService.getInstance().selectedLocale)
    assertEquals(consent, ConsentOptions.getInstance().isSendingUsageStatsAllowed)
  }

  @Test
  fun `a client's question for a helper's settings info is answered for the default project when it names none`() {
    val model = Controller.connection.act { it.settingsModel }
    // A helper id that matches nothing, asked for with no project, is answered with an empty
    // string.
    assertEquals("", runBlocking { model.collectHelperInfo.startSuspending(HelperInfoRequest("no-such-helper", null)) })
  }

  @Test
  fun `the controller's data sharing choice becomes the host's consent`() {
    val model = Controller.connection.act { it.getOrCreateExtension(SyncedSettingsModel::class) { SyncedSettingsModel() } }
    Controller.connection.act { model.dataSharingEnabled.set(true) }
    // Each value has to become the host's consent; setting false afterwards checks that the
    // consent is withdrawn too.
    waitFor("the consent") { ConsentOptions.getInstance().isSendingUsageStatsAllowed.takeIf { it } }
    Controller.connection.act { model.dataSharingEnabled.set(false) }
    waitFor("the withdrawal") { ConsentOptions.getInstance().isSendingUsageStatsAllowed.takeIf { !it } }
  }

  @Test
  fun `the settings dialog is shown on the asking client, with the groups only when no page is picked`() {
    // A minimal page and a one-page group, enough to build show-settings requests.
    val page = object : Configurable {
      override fun getDisplayName() = "Editor"
      override fun createComponent() = null
      override fun isModified() = false
      override fun apply() {}
    }
    val group = object : ConfigurableGroup {
      override fun getDisplayName() = "All"
      override fun getConfigurables() = arrayOf<Configurable>(page)
    }
    val received = mutableListOf<ShowSettingsRequest>()
    val disposable = Disposer.newDisposable()
    val util = service<ShowSettingsUtilImpl>()
    try {
      // Only requests published for the controller's client id are collected.
      SHOW_SETTINGS_REMOTE_TOPIC.subscribe(TestHost.controller.clientId, disposable) { received += it }
      ClientId.withClientId(TestHost.controller.clientId) {
        // With no page picked, the request carries the groups and the "font" filter; with a page
        // picked, the groups list is empty.
        util.doShow(TestHost.project, listOf(group), null, "font")
        util.doShow(TestHost.project, listOf(group), page, null)
      }
      assertEquals(listOf(ShowSettingsRequest(TestHost.project, null, "font", listOf(group)), ShowSettingsRequest(TestHost.project, page, null, emptyList())), received)
      // After both calls, the util's lastRequest is null.
      assertNull(util.lastRequest)
    }
    finally {
      Disposer.dispose(disposable)
    }
  }
}
