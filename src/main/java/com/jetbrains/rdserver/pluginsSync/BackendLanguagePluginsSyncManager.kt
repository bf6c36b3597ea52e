/*
 * Keeps this backend's plugin state in step with a connected client over the session's protocol
 * model. At construction it listens for plugin install and uninstall events. For language packs,
 * or whenever isAnyPluginRestart reports true, it asks the client whether it has the plugin and
 * fires a "finished" signal when the client's state differs. It then registers handlers that let
 * the client request install, uninstall, disable and an installed-check on the backend. Ids that
 * trigger a signal are recorded in a companion set that the installed-check consults.
 */
package com.jetbrains.rdserver.pluginsSync

import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl
import com.intellij.ide.plugins.InstalledPluginsState
import com.intellij.ide.plugins.PluginInstaller
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.plugins.PluginStateListener
import com.intellij.ide.plugins.PluginStateManager
import com.intellij.ide.plugins.marketplace.MarketplaceRequests
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.openapi.rd.util.setSuspend
import com.intellij.openapi.rd.util.withUiContext
import com.intellij.openapi.updateSettings.impl.PluginDownloader
import com.intellij.util.application
import com.jetbrains.rd.ide.model.LanguagePluginsSyncModel
import com.jetbrains.rd.ide.model.languagePluginsSyncModel
import com.jetbrains.rd.platform.codeWithMe.pluginsSync.isAnyPluginRestart
import com.jetbrains.rd.platform.codeWithMe.pluginsSync.languagePacks
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.threading.asRdScheduler
import com.jetbrains.rdserver.core.protocol
import java.io.IOException
import kotlinx.coroutines.Dispatchers

class BackendLanguagePluginsSyncManager(private val session: ClientAppSession)
  : LifetimedService() {

  init {
    val pluginStateListener = object : PluginStateListener {
      override fun install(descriptor: IdeaPluginDescriptor) {
        val id = descriptor.pluginId

        // Changes to other plugins are ignored unless isAnyPluginRestart reports true.
        if (languagePacks.contains(id.idString) || isAnyPluginRestart()) {
          // The client query runs in a UI coroutine tied to serviceLifetime, so it ends with the
          // service.
          serviceLifetime.launchOnUi {
            val alreadyInstalled = pluginSync.isPluginInstalledOnClient.startSuspending(id.idString)
            if (!alreadyInstalled) {
              // The id is recorded before firing, so the backend installed-check stops counting it
              // as a plain installed plugin when the client asks back.
              alreadyCheckedPlugins.add(id)
              pluginSync.installOnBackendFinished.fire(id.idString)
            }
          }
        }
      }

      override fun uninstall(descriptor: IdeaPluginDescriptor) {
        val id = descriptor.pluginId

        if (languagePacks.contains(id.toString()) || isAnyPluginRestart()) {
          serviceLifetime.launchOnUi {
            val alreadyInstalled = pluginSync.isPluginInstalledOnClient.startSuspending(id.idString)
            // This is the inverse of install: the signal fires only while the client still has the
            // plugin.
            if (alreadyInstalled) {
              alreadyCheckedPlugins.add(id)
              pluginSync.uninstallOnBackendFinished.fire(id.idString)
            }
          }
        }
      }
    }

    PluginStateManager.addStateListener(pluginStateListener)

    // The listener is removed on termination so it does not outlive this service.
    serviceLifetime.onTermination {
      PluginStateManager.removeStateListener(pluginStateListener)
    }

    // Handler registration is deferred to a later UI-thread event, after the constructor returns.
    application.invokeLater {
      registerInstallOnBackendHandler()
      registerUninstallOnBackendHandler()
      registerDisableOnBackendHandler()
      registerIsPluginInstalledOnBackendHandler()
    }
  }

  /**
   * The model is read through the session's protocol on every access, not cached.
   */
  private val pluginSync: LanguagePluginsSyncModel
    get() = session.protocol.languagePluginsSyncModel

  /**
   * A plugin that cannot be found counts as already disabled and yields true; otherwise the result
   * comes from PluginManagerCore.disablePlugin.
   */
  private fun disablePlugin(pluginId: String): Boolean {
    val id = PluginId.getId(pluginId)
    val plugin = PluginManagerCore.findPlugin(id) ?: return true

    return PluginManagerCore.disablePlugin(id)
  }

  private fun registerInstallOnBackendHandler() {
    // Runs on Dispatchers.IO and yields true only when the marketplace has an update, preparation
    // succeeds and install throws no IOException.
    pluginSync.installOnBackend.setSuspend(Dispatchers.IO) { _, id ->
      // Retrieve the latest compatible version of the plugin.
      val pluginId = PluginId.getId(id)

      val update = MarketplaceRequests.getInstance().getLastCompatiblePluginUpdate(pluginId, null, null)
      // The marketplace result is cast to a descriptor; a missing update reports false.
      val descriptor = update as? IdeaPluginDescriptor ?: return@setSuspend false
      val downloader = PluginDownloader.createDownloader(descriptor)

      // Check if the plugin is compatible and ready to be installed.
      if (downloader.prepareToInstall(EmptyProgressIndicator())) {
        try {
          // Attempt to install the plugin within a UI context.
          withUiContext {
            // Only the install step switches to the UI context; the download preparation stays on
            // IO.
            downloader.install()
          }
          true
        } catch (exception: IOException) {
          // Log the error if installation fails.
          LOG.error("Plugin was not successfully installed on the IDE Backend")
          false
        }
      }
      else {
        // Return false if the plugin preparation fails.
        false
      }
    }
  }

  private fun registerUninstallOnBackendHandler() {
    // True means the uninstall was prepared without an IOException, not that the plugin is already
    // gone.
    pluginSync.uninstallOnBackend.setSuspend(Dispatchers.IO) { _, id ->
      // Retrieve the plugin descriptor for the given plugin ID.
      val pluginId = PluginId.getId(id)
      // A plugin that is not found, or of another descriptor type, reports false.
      val pluginDescriptor = PluginManagerCore.getPlugin(pluginId) as? IdeaPluginDescriptorImpl
                             ?: return@setSuspend false

      try {
        // Prepare the plugin for uninstallation.
        PluginInstaller.prepareToUninstall(pluginDescriptor)

        // Return true to indicate successful preparation for uninstallation.
        true
      }
      catch (exception: IOException) {
        LOG.error("Plugin was not successfully uninstalled on the IDE Backend")
        false
      }
    }
  }

  private fun registerIsPluginInstalledOnBackendHandler() {
    pluginSync.isPluginInstalledOnBackend.setSuspend(Dispatchers.IO) { _, id ->
      val pluginId = PluginId.getId(id)

      // A plugin recorded as installed during this session always counts. Otherwise an installed
      // plugin counts only if it is absent from alreadyCheckedPlugins. For example, a language
      // pack already signalled to the client is in the set, so only the wasInstalled check can
      // make the result true.
      InstalledPluginsState.getInstance().wasInstalled(pluginId) ||
      (PluginManagerCore.isPluginInstalled(pluginId)
       && !alreadyCheckedPlugins.contains(pluginId))
    }
  }

  private fun registerDisableOnBackendHandler() {
    // Unlike the other calls, this handler is not suspending; it runs disablePlugin on the IO
    // scheduler.
    pluginSync.disableOnBackend.set(handlerScheduler = Dispatchers.IO.asRdScheduler) { pluginId -> disablePlugin(pluginId) }
  }

  companion object {
    private val LOG = logger<BackendLanguagePluginsSyncManager>()
    /**
     * Held in the companion, so every instance and session shares this one set; nothing in this
     * class removes entries.
     */
    var alreadyCheckedPlugins: MutableSet<PluginId> = mutableSetOf()
  }
}
