/*
 * Keeps the backend's UI locale and region in step with the controller's frontend through the
 * settings model. On creation for a controller session it first publishes the backend's current
 * locale and region. It then watches frontendLocaleAndRegion on the protocol's background
 * scheduler and moves each non-null value to the EDT. There the region is matched by external name
 * and the locale is stored in LocalizationStateService.
 */
package com.jetbrains.rdserver.settings

import com.intellij.ide.Region
import com.intellij.ide.RegionSettings
import com.intellij.l10n.LocalizationStateService
import com.intellij.l10n.LocalizationUtil
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.ide.model.LocaleAndRegionModel
import com.jetbrains.rd.ide.model.SettingsModel
import com.jetbrains.rd.platform.protocol.asRdDispatcher
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rdserver.core.protocol
import kotlinx.coroutines.Dispatchers

private val logger = logger<BackendLanguageAndRegionSettingsListener>()

internal class BackendLanguageAndRegionSettingsListener : RootExtListener<SettingsModel> {

  override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: SettingsModel) {
    // Guest sessions neither send nor receive locale and region; only the controller does.
    if (!session.isController) return

    Utils.sendInitialLanguageAndRegion(model)
    subscribeForFrontendChanges(lifetime, session, model)
  }

  private fun subscribeForFrontendChanges(lifetime: Lifetime, session: ClientAppSession, model: SettingsModel) {
    val backgroundDispatcher = session.protocol.scheduler.asRdDispatcher.backgroundScheduler

    model.frontendLocaleAndRegion.adviseOn(lifetime, backgroundDispatcher) { localeAndRegion ->
      if (localeAndRegion == null) return@adviseOn

      // Any modality state lets the change apply even while a modal dialog is open, and the launch
      // is bound to the session lifetime.
      lifetime.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
        handleChange(locale = localeAndRegion.locale, region = localeAndRegion.region)
      }
    }
  }

  private fun handleChange(locale: String, region: String) {
    ThreadingAssertions.assertEventDispatchThread()

    // An unknown region name only logs a warning; the locale is still applied below.
    Region.entries.find { it.externalName() == region }
      ?.let {
        RegionSettings.setRegion(it)
        logger.trace { "Region is set to $it" }
      }
    ?: run {
      val message = "Unknown region: $region, known regions: [${Region.entries.joinToString()}]"
      logger.warn(message)
    }

    // A null service is logged as an error, and the locale is not stored.
    LocalizationStateService.getInstance()?.let {
      it.selectedLocale = locale
      logger.trace { "Locale is set to $locale" }
    } ?: run {
      val message = "Failed to get LocalizationStateService"
      logger.error(message)
      return
    }
  }

  internal object Utils {

    /**
     * Called before the frontend subscription starts, so the frontend receives the backend's
     * starting values first.
     */
    fun sendInitialLanguageAndRegion(model: SettingsModel) {
      model.backendLocaleAndRegion.set(
        LocaleAndRegionModel(
          locale = LocalizationUtil.getLocale().toLanguageTag(),
          region = RegionSettings.getRegion().externalName()
        )
      )
      logger.trace {
        "Initial locale and region settings: " +
          "locale=${LocalizationUtil.getLocale().toLanguageTag()}, " +
          "region=${RegionSettings.getRegion().externalName()}"
      }
    }
  }
}
