/*
 * Serves the backend's settings configurables to a remote controller client through the rd
 * protocol model, keeping one RemoteSettingsSession per project key. bind() publishes the first
 * session, and plugin load or unload events go through requestRefresh, which either replaces the
 * session at once or marks it for disposal and waits until the client reports it can be dropped.
 * Each session links the client's apply and cancel signals and its per-configurable models to
 * local Configurable instances. Their Swing components are created lazily, cached in an identity
 * map shared by all sessions of this host, and transferred to the client. Most steps recheck
 * isHostUnavailable because the lifetime or project can end between suspensions and callbacks.
 */
package com.jetbrains.rdserver.options

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ClientId.Companion.withExplicitClientId
import com.intellij.ide.DataManager
import com.intellij.ide.plugins.DynamicPluginListener
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.UnnamedConfigurable
import com.intellij.openapi.options.ex.ConfigurableCardPanel
import com.intellij.openapi.options.ex.ConfigurableVisitor
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.options.newEditor.SettingsTreeView
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.jetbrains.codeWithMe.model.BeControlConfigurableComponentContent
import com.jetbrains.codeWithMe.model.ConfigurableComponent
import com.jetbrains.codeWithMe.model.ConfigurableComponentContent
import com.jetbrains.codeWithMe.model.ConfigurableModel
import com.jetbrains.codeWithMe.model.EmptyConfigurableComponentContent
import com.jetbrains.codeWithMe.model.RemoteSettingsModel
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.codeWithMe.model.RemoteSettingsSessionKey
import com.jetbrains.codeWithMe.model.TopComponentControllerModel
import com.jetbrains.codeWithMe.model.TopComponentModel
import com.jetbrains.codeWithMe.model.getRemoteSettingsModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.lux.util.createDirectTransferComponent

import java.awt.Component
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicBoolean

import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.SwingUtilities

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

class BackendRemoteSettingsHost(
  private val lifetime: Lifetime,
  private val project: Project?,
  private val session: ClientAppSession,
) {

  companion object {
    /**
     * Set to true on the root pane of any JDialog that already contains a transferred configurable
     * component; see the first createComponent overload.
     */
    val SETTINGS_HOST_WINDOW_KEY: Key<Boolean> = Key.create("settingsHostWindow")
    internal val LOG = Logger.getInstance(BackendRemoteSettingsHost::class.java)
  }

  /**
   * Resolved from the session's protocol on every access rather than stored.
   */
  private val model: RemoteSettingsModel
    get() = session.getProtocol().getRemoteSettingsModel()
  /**
   * Keyed by the project's rd id, or by a null id when there is no project, so the project-less
   * host writes to its own slot in remoteSettingsSessions.
   */
  private val key = RemoteSettingsSessionKey(project?.getRdProjectId())
  /**
   * Coalesces refresh requests, so any number of plugin events that arrive before the EDT runs
   * lead to a single refresh.
   */
  private val isRefreshRequested = AtomicBoolean(false)
  /**
   * Keys are compared by reference. A cached null value counts as missing, so a later
   * createIfNeeded call tries to create the component again.
   */
  private val initializedConfigurables: MutableMap<Configurable, JComponent?> = IdentityHashMap()

  /**
   * Returns the cached component, or creates and caches one when createIfNeeded is true. Returns
   * null when the host is unavailable, or when nothing is cached and createIfNeeded is false.
   */
  internal fun getComponent(configurable: Configurable, createIfNeeded: Boolean): JComponent? {
    if (isHostUnavailable()) return null
    val cachedComponent = initializedConfigurables[configurable]
    if (cachedComponent == null && createIfNeeded) {
      val component = ConfigurableCardPanel.createConfigurableComponent(configurable)
      initializedConfigurables[configurable] = component
      return component
    }
    return cachedComponent
  }

  /**
   * Calls disposeUIResources on every cached configurable and empties the cache, so the next
   * getComponent call builds fresh components.
   */
  private fun disposeComponents() {
    for (configurable in initializedConfigurables.keys) {
      configurable.disposeUIResources()
    }
    initializedConfigurables.clear()
  }

  /**
   * Publishes the first session on the EDT, then subscribes to plugin changes. The subscription
   * uses a disposable nested in the lifetime, so it ends when the lifetime ends.
   */
  fun bind(): Job = lifetime.coroutineScope.launch {
    if (isHostUnavailable()) return@launch
    withContext(Dispatchers.EDT) {
      createNewSessionAndSet()
    }
    if (isHostUnavailable()) return@launch

    ApplicationManager.getApplication().messageBus.connect(lifetime.createNestedDisposable()).subscribe(DynamicPluginListener.TOPIC, object : DynamicPluginListener {
      override fun pluginLoaded(pluginDescriptor: IdeaPluginDescriptor) {
        LOG.trace("on pluginLoaded: call requestRefresh()")
        requestRefresh()
      }

      override fun pluginUnloaded(pluginDescriptor: IdeaPluginDescriptor, isUpdate: Boolean) {
        LOG.trace("on pluginUnloaded: call requestRefresh()")
        requestRefresh()
      }
    })
  }

  internal fun requestRefresh() {
    if (isHostUnavailable()) return
    // The flag is cleared at the start of the launched block rather than at its end, so a request
    // that arrives while a refresh is running schedules another refresh.
    if (isRefreshRequested.compareAndSet(false, true)) {
      lifetime.coroutineScope.launch(Dispatchers.EDT) {
        isRefreshRequested.set(false)
        if (isHostUnavailable()) return@launch
        refreshRemoteSettingsModel()
      }
    }
  }

  /**
   * With no session, or with one the client allows to be disposed, a new session replaces it at
   * once. Otherwise the session is marked plannedToDispose once, and the refresh is retried when
   * canBeDisposed turns true, which then takes the second branch.
   */
  private suspend fun refreshRemoteSettingsModel() {
    if (isHostUnavailable()) return
    val session = model.remoteSettingsSessions[key]

    if (session == null) {
      LOG.trace("update(): session is <null>, call createNewSessionAndSend()")
      createNewSessionAndSet()
    }
    else if (session.canBeDisposed.value) {
      LOG.trace("update(): session.canBeDisposed is <true>, call disposeSession() and createNewSessionAndSend()")
      createNewSessionAndSet()
    }
    else if (!session.plannedToDispose.value) {
      LOG.trace("update(): session.canBeDisposed and session.plannedToDispose are both <false>, set session.plannedToDispose to true and advise on session.canBeDisposed")
      session.plannedToDispose.set(true)
      // The handler ignores false values and only requests a refresh when canBeDisposed is true.
      session.canBeDisposed.advise(lifetime) {
        LOG.trace("handle session.canBeDisposed: `it`==${it}.")
        if (it) {
          LOG.trace("handle session.canBeDisposed: call requestRefresh()")
          requestRefresh()
        }
      }
    }
    else {
      LOG.trace("update(): session.canBeDisposed is <false> and session.plannedToDispose is <true>, do nothing")
    }
  }

  /**
   * createNewSession suspends on another dispatcher, so availability is checked again before
   * writing. Writing the map entry replaces any previous session stored under this key.
   */
  private suspend fun createNewSessionAndSet() {
    if (isHostUnavailable()) return
    val settingsSession = createNewSession()
    if (isHostUnavailable()) return
    model.remoteSettingsSessions[key] = settingsSession
  }

  private suspend fun createNewSession(): RemoteSettingsSession {
    return withContext(Dispatchers.Default) {
      // Don't send configurables to the clients
      if (!session.isController || isHostUnavailable()) return@withContext RemoteSettingsSession(emptyList(), emptyList())

      val configurablesStorage = BackendConfigurablesStorage(project)
      if (isHostUnavailable()) return@withContext RemoteSettingsSession(emptyList(), emptyList())

      val settingsSession = RemoteSettingsSession(configurablesStorage.getConfigurablesInfos(), configurablesStorage.getGroupInfos())
      // Filled by checkModifiedImpl and by every configurable the client opens. On apply, only the
      // entries whose isModified is true are applied.
      val probablyChangedConfigurables = mutableSetOf<UnnamedConfigurable>()

      // Disposes every cached component of this host, not only those belonging to this session.
      fun cleanupOnDialogClose() {
        probablyChangedConfigurables.clear()
        disposeComponents()
      }

      val settingsGroup = object: ConfigurableGroup {
        override fun getConfigurables(): Array<out Configurable> = configurablesStorage.getAllConfigurables().toTypedArray()

        override fun getDisplayName(): String = "RemDev Settings"
      }
      // Settings object for configurables that look it up through the data context. select
      // forwards the configurable's id to the client through navigate. Modification checks are
      // deferred until apply.
      val mySettings = object: Settings(listOf<ConfigurableGroup>(settingsGroup)){
        override fun selectImpl(configurable: Configurable?): Promise<in Any?> {
          if (configurable != null) {
            settingsSession.navigate.fire(ConfigurableVisitor.getId(configurable))
          }

          return Promises.resolvedPromise()
        }

        override fun getConfigurableWithInitializedUiComponentImpl(configurable: Configurable, initializeUiComponentIfNotYet: Boolean): Configurable? {
          // Configurables are initialized by getComponent(configurable, initializeUiComponentIfNotYet).
          val component = getComponent(configurable, initializeUiComponentIfNotYet)
          // When initializeUiComponentIfNotYet is false and the configurable was never opened,
          // this returns null.
          return if (component != null) configurable else null
        }

        override fun checkModifiedImpl(configurable: Configurable) {
          // configurable will be checked on the applying stage
          probablyChangedConfigurables += configurable
        }

        override fun setSearchText(option: String?) {}
      }

      val dataContextPanel = JPanel()
      // Expose the settings object through the data context of the panel
      lifetime.bracketIfAlive(
        { DataManager.registerDataProvider(dataContextPanel) { if (Settings.KEY.`is`(it)) mySettings else null } },
        { DataManager.removeDataProvider(dataContextPanel) }
      )

      // On apply, changed configurables are checked and applied first, and only then are the set
      // and the components cleared. Cancel only clears.
      settingsSession.apply.advise(lifetime) {
        applyChangesIfNeed(probablyChangedConfigurables)
        cleanupOnDialogClose()
      }

      settingsSession.cancel.advise(lifetime) {
        cleanupOnDialogClose()
      }

      // Lazy, so BackendSpotlightsManager is built only when the first content component is shown.
      val spotlightsManager = lazy { BackendSpotlightsManager(
        project, listOf(settingsGroup), settingsSession, lifetime, lifetime.coroutineScope
      ) }

      // Runs for each configurable model the client adds, with a lifetime that ends when that
      // model is removed. An unknown id gets error content. A known one is added to the candidate
      // set even if checkModified is never called for it.
      settingsSession.configurablesModels.view(lifetime) { configurableLifetime, id, configurableModel ->
        WriteIntentReadAction.run {
          if (isHostUnavailable()) return@run

          val configurable = configurablesStorage.getConfigurable(id)

          if (configurable == null) {
            showConfigurableNotFoundError(id, configurableModel, configurableLifetime)
          }
          else {
            probablyChangedConfigurables += configurable
            initConfigurableModel(configurableModel, configurable, configurableLifetime, spotlightsManager, dataContextPanel)
          }
        }
      }

      LOG.trace("set new RemoteSettingsSession")
      settingsSession
    }
  }

  /**
   * Connects the client's apply, reset and modification-check signals to the configurable, each
   * run under the local client id. It then serves the content component and, if the configurable
   * provides one, the top component.
   */
  private fun initConfigurableModel(
    configurableModel: ConfigurableModel,
    configurable: Configurable,
    configurableLifetime: Lifetime,
    spotlightsManager: Lazy<BackendSpotlightsManager>,
    dataContextPanel: JComponent,
  ) {
    // Create the configurable's UI component under the local client id
    val configurableComponent = withExplicitClientId(ClientId.localId) {
      getComponent(configurable, true)
    }

    if (isHostUnavailable()) return

    configurableModel.apply.advise(configurableLifetime) {
      if (isHostUnavailable()) return@advise
      // Only ConfigurationException is caught here and shown to the user. Any other exception is
      // not caught by this handler.
      try {
        withExplicitClientId(ClientId.localId) {
          configurable.apply()
        }
      }
      catch (e: ConfigurationException) {
        LOG.warn(e)
        showOnApplyExceptionMessage(e, configurable)
      }
    }

    configurableModel.reset.advise(configurableLifetime) {
      if (isHostUnavailable()) return@advise
      withExplicitClientId(ClientId.localId) {
        configurable.reset()
      }
    }

    configurableModel.checkIsModified.advise(configurableLifetime) {
      // When the host is unavailable the answer is false, so the client still gets a value for
      // isModified.
      val isModified = if (isHostUnavailable()) {
        false
      } else {
        withExplicitClientId(ClientId.localId) {
          configurable.isModified
        }
      }
      configurableModel.isModified.set(isModified)
    }

    // Show content for the configurable
    configurableModel.contentComponent.viewNotNull(configurableLifetime) { lifetimeForComponent, it ->
      if (!isHostUnavailable()) {
        // Reading the lazy value here creates the spotlights manager on the first shown component.
        createComponent(it, configurable, configurableComponent, lifetimeForComponent, spotlightsManager.value, dataContextPanel)
      }
    }
    if (isHostUnavailable()) return

    // Show top component for the configurable
    val topComponentProvider = configurable.asTopComponentProvider()
    // Only configurables that can act as a top component provider get a top component view.
    if (topComponentProvider != null) {
      configurableModel.topComponentModel.viewNotNull(configurableLifetime) { lifetimeForTopComponent, it ->
        if (!isHostUnavailable()) {
          createComponent(it, topComponentProvider, lifetimeForTopComponent)
        }
      }
    }
  }

  /**
   * Logs an error and fills every content component the client later sets with a label that names
   * the missing id.
   */
  private fun showConfigurableNotFoundError(id: String, configurableModel: ConfigurableModel, configurableLifetime: Lifetime) {
    // Inform the client that the configurable is not available.
    val message = SplitBackendBundle.message("message.can.not.find.a.configurable.with.id.0", id)
    LOG.error(message)
    configurableModel.contentComponent.advise(configurableLifetime) {
      it ?: return@advise
      val content = BeControlConfigurableComponentContent(
        label(message)
      )
      it.content.set(content)
    }
  }

  private fun createComponent(
    componentModel: ConfigurableComponent,
    configurable: Configurable,
    c: JComponent?,
    lifetime: Lifetime,
    spotlightsManager: BackendSpotlightsManager,
    dataContextPanel: JComponent,
  ) {
    // A null component, for example when the host became unavailable before it was created, is
    // sent as empty content.
    val content: ConfigurableComponentContent = if (c != null) {
      spotlightsManager.installSpotlightPainter(c, configurable, lifetime)
      val componentDt = lifetime.createDirectTransferComponent(session, c, dataContextPanel)

      // This only marks the window when the component already sits inside a JDialog.
      SwingUtilities.getWindowAncestor(c)?.let { (it as? JDialog)?.rootPane?.putClientProperty(SETTINGS_HOST_WINDOW_KEY, true) }

      BeControlConfigurableComponentContent(componentDt)
    } else {
      EmptyConfigurableComponentContent()
    }
    componentModel.content.set(content)
  }

  /**
   * The controller model is attached before getCenterComponent runs, so any controller calls the
   * provider makes while building its component reach a model the client already sees.
   */
  private fun createComponent(topComponentModel: TopComponentModel, topComponentProvider: Configurable.TopComponentProvider, lifetime: Lifetime) {
    val controllerModel = TopComponentControllerModel()
    topComponentModel.topComponentControllerModel.set(controllerModel)

    val componentController = object : Configurable.TopComponentController {
      override fun setLeftComponent(component: Component?) {
        // A null component sends null, which clears the client's left component.
        val dt = component?.let { lifetime.createDirectTransferComponent(session, it) }
        controllerModel.topLeftComponent.set(dt)
      }

      override fun showProgress(start: Boolean) {
        controllerModel.showProgress.fire(start)
      }

      override fun showProject(hasProject: Boolean) {
        controllerModel.showProject.fire(hasProject)
      }
    }

    val component = topComponentProvider.getCenterComponent(componentController)
    val componentDt = lifetime.createDirectTransferComponent(session, component)
    topComponentModel.topComponent.set(componentDt)
  }

  /**
   * Works in two passes: first it filters candidates by isModified, then it applies the ones that
   * changed. An exception during the check counts as a checking error and treats the configurable
   * as unmodified. ConfigurationException during apply shows a dialog and is not counted, while
   * any other Throwable counts as an applying error.
   */
  private fun applyChangesIfNeed(probablyChangedConfigurables: MutableSet<UnnamedConfigurable>) {
    if (isHostUnavailable()) return

    val startTime = System.currentTimeMillis()
    var checkingErrorsCount = 0
    var applyingErrorsCount = 0

    // Step 1. Check that changes have been made
    val reallyChangedConfigurables = probablyChangedConfigurables.mapNotNull {
      val isModified = try {
        withExplicitClientId(ClientId.localId) {
          it.isModified
        }
      }
      catch (e: Throwable) {
        checkingErrorsCount++
        LOG.error(e)
        false
      }

      if (isModified) it else null
    }

    // t1 is the checking time. t2 is the total time minus t1, which is the time spent applying.
    val t1 = System.currentTimeMillis() - startTime

    // Step 2. Apply changes
    for (configurable in reallyChangedConfigurables) {
      try {
        withExplicitClientId(ClientId.localId) {
          configurable.apply()
        }
      }
      catch (e: ConfigurationException) {
        LOG.warn(e)
        showOnApplyExceptionMessage(e, configurable)
      }
      catch (e: Throwable) {
        applyingErrorsCount++
        LOG.error(e)
      }
    }

    val t2 = System.currentTimeMillis() - startTime - t1
    val info =
      "checkingSpentTime=$t1  changesApplyingSpentTime=$t2 probablyChangedCount = ${probablyChangedConfigurables.size} " +
      "reallyChangedCount=${reallyChangedConfigurables.size} checkingErrorsCount=$checkingErrorsCount applyingErrorsCount=$applyingErrorsCount"

    // Example: a check taking 40 ms and an apply taking 1200 ms gives t1=40 and t2=1200, so the
    // second limit makes this a warning.
    if (t1 > 100 || t2 > 1000) {
      LOG.warn("Checking or/and applying changes last too long: $info")
    }
    else {
      LOG.trace(info)
    }
  }

  /**
   * Builds an HTML body from a header line and the exception's HTML message. The header contains
   * the display name only when the configurable is a Configurable.
   */
  private fun showOnApplyExceptionMessage(e: ConfigurationException, configurable: UnnamedConfigurable) {
    if (isHostUnavailable()) return
    val notificationMessage = HtmlBuilder()
    var configurableProject: Project? = null

    if (configurable is Configurable) {
      val displayName = configurable.displayName

      notificationMessage
        .append(SplitBackendBundle.message("message.configurable.error.with.name.0", displayName))
        .br()

      configurableProject = SettingsTreeView.prepareProject(null, configurable)
    }
    else {
      notificationMessage.append(SplitBackendBundle.message("message.unknown.configurable.error")).br()
    }

    notificationMessage.append(e.messageHtml)

    // Prefers the project chosen for the configurable, then the first project of the client
    // session. With neither, the dialog gets a null project.
    val targetProject = configurableProject ?: session.projectSessions.firstOrNull()?.project

    Messages.showMessageDialog(targetProject, notificationMessage.wrapWith(HtmlChunk.html()).toString(), e.title, Messages.getErrorIcon())
  }

  /**
   * With a null project, only the lifetime decides availability.
   */
  private fun isHostUnavailable() = lifetime.isNotAlive || project?.isDisposed == true
}
