/*
 * Mirrors the host project's run configurations, configuration types, running-process counts,
 * execution targets and run start history into a per-session protocol model, and answers the
 * client's run, remove, pin, target and selector requests. bindWithModel wires everything: it
 * registers extension-point and message-bus listeners, publishes the current host state, then
 * installs request handlers on the model. Host events are mostly moved onto the UI thread before
 * they touch the model. The reactive advise handlers skip changes made on this side, so host and
 * client do not echo each other's updates. Every configuration model carries execute and remove
 * handlers that first check the client's permissions.
 */
package com.jetbrains.rdserver.execution.configurations

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.DefaultExecutionTarget
import com.intellij.execution.DefaultExecutionTargetProvider
import com.intellij.execution.ExecutionListener
import com.intellij.execution.ExecutionManager
import com.intellij.execution.ExecutionTargetListener
import com.intellij.execution.ExecutionTargetManager
import com.intellij.execution.ExecutionTargetProvider
import com.intellij.execution.RunManager
import com.intellij.execution.RunManagerListener
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.TargetAwareRunProfile
import com.intellij.execution.configurations.UnknownConfigurationType
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.execution.ui.RunConfigurationStartHistory
import com.intellij.execution.ui.TogglePopupAction
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointListener
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemRunConfiguration
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.options.SettingsEditorGroup
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.intellij.util.ModalityUiUtil
import com.intellij.util.SlowOperations
import com.intellij.util.messages.MessageBusConnection
import com.jetbrains.codeWithMe.model.CodeWithMeConfigurationFactoryModel
import com.jetbrains.codeWithMe.model.CodeWithMeConfigurationTypeModel
import com.jetbrains.codeWithMe.model.CodeWithMeRunConfigurationModel
import com.jetbrains.codeWithMe.model.CodeWithMeRunConfigurationsModel
import com.jetbrains.codeWithMe.model.ExecutionTargetModel
import com.jetbrains.codeWithMe.model.NamedEditor
import com.jetbrains.codeWithMe.model.SettingsEditorGroupModel
import com.jetbrains.codeWithMe.model.SettingsEditorModelBase
import com.jetbrains.codeWithMe.model.SimpleSettingsEditorModel
import com.jetbrains.codeWithMe.model.StartHistoryStateModel
import com.jetbrains.codeWithMe.model.codeWithMeRunConfigurationsModel
import com.jetbrains.rd.actions.toBeModel
import com.jetbrains.rd.framework.base.RdReactiveBase
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.PermittedModalityProtocolEntities
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.getProtocolModel
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil
import com.jetbrains.rdserver.ui.notification.notifyClient

/**
 * Sends information about the host's run configurations and events in ExecutionManager to client, while handling execution and
 * removal of run configurations
 */
class BackendRunConfigurationsHost(private val session: ClientProjectSession) : LifetimedService() {
    companion object {
        private val logger = Logger.getInstance(BackendRunConfigurationsHost::class.java)

        /**
         * Resolves the instance registered as a project-level service for the given project.
         */
        fun getInstance(project: Project) = project.service<BackendRunConfigurationsHost>()
    }

    /**
     * Set as a side effect of every read of model, starting with the init block below, so it is
     * non-null once construction finishes; only this class can write it.
     */
    var cachedModel: CodeWithMeRunConfigurationsModel? = null
        private set

    /**
     * Reads model, which also fills cachedModel, and ties the any-modality permission to
     * serviceLifetime so it ends when the service does.
     */
    init {
        // The model entities may be pumped under any modality
        PermittedModalityProtocolEntities.getInstance().allowAnyModalityPumpingUnder(serviceLifetime, model)
    }

    /**
     * Has no backing field: every access fetches the model from the session's protocol again and
     * refreshes cachedModel.
     */
    private val model: CodeWithMeRunConfigurationsModel
        get() = session.getProtocolModel().codeWithMeRunConfigurationsModel.also {
            cachedModel = it
        }

    /**
     * Listeners and the message-bus connection use this service as parent disposable, so they are
     * all released when the service is disposed. The order matters: listeners are subscribed
     * before the initial snapshot is published, so changes between the two steps are not missed.
     */
    internal fun bindWithModel() {
        // The true flag replays extensionAdded for types already registered, so existing types are
        // published at once and not only future plugin loads.
        ConfigurationType.CONFIGURATION_TYPE_EP.point.addExtensionPointListener(
            object : ExtensionPointListener<ConfigurationType> {
                override fun extensionAdded(extension: ConfigurationType, pluginDescriptor: PluginDescriptor) {
                    // Types and their factory lists are both keyed by type id, so re-adding a type
                    // with the same id overwrites its earlier entries.
                    model.configurationTypes[extension.id] = extension.toModel()
                    model.configurationFactories[extension.id] = extension.configurationFactories.map { it.toModel() }
                }

                // Only the type entries are removed; run configurations of that type already in
                // runConfigurations stay in the model.
                override fun extensionRemoved(extension: ConfigurationType, pluginDescriptor: PluginDescriptor) {
                    model.configurationTypes.remove(extension.id)
                    model.configurationFactories.remove(extension.id)
                }
            }, true, this
        )

        // Both the RunManager and ExecutionManager subscriptions below share this connection,
        // which closes with the service.
        val connection = session.project.messageBus.connect(this)
        connection.subscribe(RunManagerListener.TOPIC, object: RunManagerListener {
            override fun runConfigurationAdded(settings : RunnerAndConfigurationSettings) {
                // Runs at once when already on the UI thread at a suitable modality, otherwise
                // queues, so model writes happen on the UI thread.
                ModalityUiUtil.invokeLaterIfNeeded(ModalityState.defaultModalityState()) {
                    val id = settings.uniqueID
                    if (logger.isDebugEnabled) {
                        logger.debug("runConfigurationAdded: settings.uniqueID=$id")
                    }
                    val typeId = settings.type.id
                    // A configuration whose type is not yet in the model is only logged; the
                    // configuration is still published below.
                    if (!model.configurationTypes.containsKey(typeId)) {
                        val name = settings.name
                        val existsInEP = ConfigurationType.CONFIGURATION_TYPE_EP.extensionList.find { it.id == typeId } != null
                        logger.error("Attempting to add run configuration '$name' with type '$typeId'," +
                                     "but this type is not yet in model (registered in EP: $existsInEP)")
                        logger.warn("Available types in model: ${model.configurationTypes.keys.joinToString(", ")}")
                    }

                    // A second add for an id already in the model is handled as an update, so the
                    // entry is replaced rather than skipped.
                    if (model.runConfigurations.containsKey(id)) {
                        if (logger.isDebugEnabled) {
                            logger.debug("model for $id already exists, calling update")
                        }
                        updateModelForRunConfiguration(settings, id)
                    }
                    else {
                        // toModel returns null for unknown-type configurations; the return then
                        // leaves the lambda without adding anything.
                        model.runConfigurations[id] = settings.toModel() ?: return@invokeLaterIfNeeded
                    }
                }
            }

            override fun runConfigurationRemoved(settings : RunnerAndConfigurationSettings) {
                // Unlike add and change, removal is always queued with invokeLater, even when
                // called on the UI thread.
                invokeLater {
                    if (logger.isDebugEnabled) {
                        logger.debug("runConfigurationRemoved: settings.uniqueID=${settings.uniqueID}")
                    }
                    model.runConfigurations.remove(settings.uniqueID)
                }
            }

            // existingId carries the previous id when the change renamed the configuration, and is
            // null otherwise.
            override fun runConfigurationChanged(settings: RunnerAndConfigurationSettings, existingId: String?) {
                ModalityUiUtil.invokeLaterIfNeeded(ModalityState.defaultModalityState()) {
                    if (logger.isDebugEnabled) {
                        logger.debug("runConfigurationChanged: existingId=$existingId, settings.uniqueID=${settings.uniqueID}")
                    }
                    updateModelForRunConfiguration(settings, existingId)
                }
            }

            private fun updateModelForRunConfiguration(settings: RunnerAndConfigurationSettings, existingId: String?) {
                // Example: a configuration renamed from id "A" to "B" arrives with existingId "A",
                // so "A" is removed and the new model is stored under "B"; with existingId null,
                // old and new id are both the current uniqueID.
                val oldId = existingId ?: settings.uniqueID
                val newModel = settings.toModel()
                // If the configuration can no longer be modelled, such as an unknown type, its old
                // entry is dropped and nothing replaces it.
                if (newModel == null) {
                    model.runConfigurations.remove(oldId)
                }
                else {
                    // The flag brackets the remove-then-put pair so the client can tell it apart
                    // from a real deletion followed by an addition; finally clears the flag even
                    // if a write throws.
                    model.configurationIsChanging.set(true)
                    try {
                        model.runConfigurations.remove(oldId)
                        model.runConfigurations[settings.uniqueID] = newModel
                    }
                    finally {
                        model.configurationIsChanging.set(false)
                    }
                }
            }

            // Not deferred to the UI thread. Only selections made under the host's local client id
            // reach the model, and only while the client has no current configuration yet; after
            // that, host selections are ignored.
            override fun runConfigurationSelected(settings: RunnerAndConfigurationSettings?) {
                if (logger.isDebugEnabled) {
                    logger.debug("runConfigurationSelected: settings.uniqueID=${settings?.uniqueID}")
                }
                if (!ClientId.isCurrentlyUnderLocalId) {
                    logger.debug("skipping since not under local ID")
                    return
                }
                // A cleared selection, meaning null settings, changes nothing.
                val id = settings?.uniqueID ?: return
                if (model.clientCurrentConfiguration.value == null) {
                    model.clientCurrentConfiguration.set(id)
                }
                else {
                    logger.debug("skipping since clientCurrentConfiguration is already set to ${model.clientCurrentConfiguration.value}")
                }
            }
        })

        // Publish all existing run configurations
        val runManager = RunManager.getInstance(session.project)
        // Initial snapshot of existing configurations; unknown-type ones, for which toModel is
        // null, are skipped by continue.
        for (settings in runManager.allSettings) {
            model.runConfigurations[settings.uniqueID] = settings.toModel() ?: continue
        }

        // The selection is read under the local client id, so the host's own choice seeds
        // clientCurrentConfiguration. This overwrites any value already there, unlike the listener
        // above.
        val hostSelectedConfiguration = ClientId.withExplicitClientId(ClientId.localId) {
            runManager.selectedConfiguration
        }
        hostSelectedConfiguration?.let { cfg ->
            model.clientCurrentConfiguration.set(cfg.uniqueID)
        }

        // Keeps a running-process count per configuration uniqueID; processes whose environment
        // has no settings are ignored.
        connection.subscribe(ExecutionManager.EXECUTION_TOPIC, object : ExecutionListener {
            override fun processStarted(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {
                val processId = env.runnerAndConfigurationSettings?.uniqueID ?: return
                runInEdt {
                    // Example: two starts of the same configuration give 2 and one termination
                    // brings it to 1. A count that falls to 0 stays in the map as 0, because
                    // compute removes an entry only when the function returns null.
                    model.executingConfigurations.compute(processId) { _, count ->
                        1 + (count ?: 0)
                    }
                }
            }

            override fun processTerminated(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler, exitCode: Int) {
                val processId = env.runnerAndConfigurationSettings?.uniqueID ?: return
                runInEdt {
                    model.executingConfigurations.compute(processId) { _, count ->
                        -1 + (count ?: 0)
                    }
                }
            }
        })

        // Must run after the connection exists, because it subscribes to the start-history topic
        // on it.
        syncRunHistoryAndPinned(model, connection)

        // Answers client queries by configuration uniqueID; an unknown id gives an empty list
        // rather than an error.
        model.getExecutionTargets.set { id ->
            runManager.allSettings.find { setting ->
                setting.uniqueID == id
            }?.let { runnerAndConfigurationSettings ->
                mutableListOf<ExecutionTargetModel>().apply {
                    // Targets from all non-default providers are collected in provider order, so
                    // the same target id may appear more than once if two providers report it.
                    for (provider in ExecutionTargetProvider.EXTENSION_NAME.extensionList) {
                        // Targets of the default provider are not sent
                        if (provider is DefaultExecutionTargetProvider) continue

                        provider.getTargets(session.project, runnerAndConfigurationSettings.configuration).forEach {
                            add(ExecutionTargetModel(it.id, it.displayName, it.isExternallyManaged))
                        }
                    }
                }
            } ?: emptyList()
        }
        // Handles a target chosen by the client: sets made here, by the host listener or the
        // initial value, are skipped through isLocalChange so they do not loop back into
        // ExecutionTargetManager.
        model.activeExecutionTarget.advise(serviceLifetime) { activeExecutionTarget ->
            if ((model.activeExecutionTarget as RdReactiveBase).isLocalChange) return@advise
            ExecutionTargetManager.getInstance(session.project).also { targetManager ->
                for (runConfig in RunManager.getInstance(session.project).allConfigurationsList) {
                    // Searches the configurations in RunManager order and activates the first
                    // target whose id matches; if no configuration offers that id, the host target
                    // is left unchanged.
                    targetManager.getTargetsFor(runConfig).find { it.id == activeExecutionTarget.id }?.let { executionTarget ->
                        targetManager.activeTarget = executionTarget
                        return@advise
                    }
                }
            }
        }

        // When the client switches configuration, the active target id is resolved again against
        // that configuration's own targets, because the target object depends on the
        // configuration.
        model.clientCurrentConfiguration.advise(serviceLifetime) { uniqueID ->
            if ((model.clientCurrentConfiguration as RdReactiveBase).isLocalChange) return@advise
            val activeExecutionTarget = model.activeExecutionTarget.valueOrNull ?: return@advise
            ExecutionTargetManager.getInstance(session.project).also { targetManager ->
                val settings = RunManager.getInstance(session.project).allSettings.find { it.uniqueID == uniqueID } ?: return@advise
                // If the new configuration has no target with the active id, or the id is unknown,
                // the host's active target is not changed.
                val executionTarget = targetManager.getTargetsFor(settings.configuration).find { it.id == activeExecutionTarget.id } ?: return@advise
                targetManager.activeTarget = executionTarget
            }
        }


        // Tell the client whether only the default ExecutionTargetProvider is registered
        ExecutionTargetProvider.EXTENSION_NAME.point.addExtensionPointListener(object : ExtensionPointListener<ExecutionTargetProvider> {
            // Both events recompute the flag from the whole extension list. The true flag below
            // also runs it once for providers already registered.
            override fun extensionAdded(extension: ExecutionTargetProvider, pluginDescriptor: PluginDescriptor) = checkOnlyDefault()

            override fun extensionRemoved(extension: ExecutionTargetProvider, pluginDescriptor: PluginDescriptor) = checkOnlyDefault()

            private fun checkOnlyDefault() {
                invokeLater {
                    // True only when exactly one provider is registered and it is the default one;
                    // with no providers at all, singleOrNull gives null and the flag is false.
                    model.isExecutionTargetListEmpty.set(ExecutionTargetProvider.EXTENSION_NAME.extensionList.singleOrNull() is DefaultExecutionTargetProvider)
                    logger.info("isExecutionTargetListEmpty=${model.isExecutionTargetListEmpty.valueOrNull}, provider list: [${ExecutionTargetProvider.EXTENSION_NAME.extensionList.joinToString()}]")
                }
            }
        }, true, this)

        // Host-side target changes are pushed to the client; as local changes, they are ignored by
        // the activeExecutionTarget handler above.
        connection.subscribe(ExecutionTargetManager.TOPIC, ExecutionTargetListener { newTarget ->
            model.activeExecutionTarget.set(ExecutionTargetModel(newTarget.id, newTarget.displayName, newTarget.isExternallyManaged))
        })

        // Read under the local client id so the initial value is the host's active target.
        val activeExecutionTarget = ClientId.withExplicitClientId(ClientId.localId) {
            ExecutionTargetManager.getInstance(session.project).activeTarget
        }

        model.activeExecutionTarget.set(ExecutionTargetModel(activeExecutionTarget.id, activeExecutionTarget.displayName, activeExecutionTarget.isExternallyManaged))

        // Returns null when the selector action is not registered or is not a TogglePopupAction,
        // and also when it yields no group.
        model.getRunSelectorActionsGroup.setSuspendPreserveClientId { lifetime, _ ->
            val runSelectorAction = ActionManager.getInstance().getAction("RedesignedRunConfigurationSelector") as? TogglePopupAction
                                    ?: return@setSuspendPreserveClientId null
            val event = AnActionEvent.createFromAnAction(runSelectorAction, null, "NewUiRunToolbar", SimpleDataContext.getProjectContext(session.project))
            // The group is built inside an explicit slow-operations section, which permits calls
            // that section allows here.
            val group = SlowOperations.startSection("action.perform").use {
                runSelectorAction.getActionGroup(event)
            } ?: return@setSuspendPreserveClientId null
            // The converted group is tied to the request lifetime, so its model entities end with
            // that request.
            group.toBeModel(lifetime, session.appSession)
        }
    }


    /**
     * Syncs both list of run configurations in run history and Run Configuration Selector's pins via [RunConfigurationStartHistory].
     */
    private fun syncRunHistoryAndPinned(model: CodeWithMeRunConfigurationsModel, connection: MessageBusConnection) {
        // Initialize client model
        model.startHistoryState.fire(createRunHistoryModel())

        // Send state to frontend from RunConfigurationStartHistory
        var localStateChange = false

        // Runs the block unless a local change is already in progress
        fun withLocalChange(block: () -> Unit) {
            // Reentrancy guard: whichever side starts a pin toggle sets the flag, so the echo
            // coming back from the other side, either the history listener or the togglePin
            // handler, returns here without firing again.
            if (localStateChange) return

            // The flag is reset in finally so an exception in block does not leave every later
            // toggle suppressed.
            try {
                localStateChange = true
                block()
            }
            finally {
                localStateChange = false
            }
        }

        connection.subscribe(RunConfigurationStartHistory.TOPIC, object : RunConfigurationStartHistory.Listener {
            // Start registrations are not guarded, since the client never sends them back through
            // this path.
            override fun register(setting: RunnerAndConfigurationSettings) = model.registerStartedConfiguration.fire(setting.uniqueID)
            // A pin toggled on the host is forwarded to the client unless it was itself caused by
            // a client request.
            override fun togglePin(setting: RunnerAndConfigurationSettings) = withLocalChange { model.togglePin.fire(setting.uniqueID) }
        })

        // Handle toggle pin request from frontend
        model.togglePin.advise(serviceLifetime) { uniqueId ->
            withLocalChange {
                // The client sends only a uniqueID; an id no longer present in RunManager is
                // ignored.
                val runManager = RunManager.getInstance(session.project)
                runManager.allSettings.find { it.uniqueID == uniqueId }?.let {
                    val history = RunConfigurationStartHistory.getInstance(session.project)
                    // Calling togglePin here publishes on the history topic, whose listener is
                    // muted by the active flag.
                    history.togglePin(it)
                }
            }
        }
    }

    /**
     * Snapshot of start history and pins used to initialise the client; entries whose setting is
     * null are dropped by mapNotNull.
     */
    private fun createRunHistoryModel(): StartHistoryStateModel {
        val history = RunConfigurationStartHistory.getInstance(session.project)
        val state = history.state
        return StartHistoryStateModel(state.history.mapNotNull { it.setting }, state.pinned.mapNotNull { it.setting })
    }

    private fun RunnerAndConfigurationSettings.toModel(): CodeWithMeRunConfigurationModel? {
        // drop "Unknown Configuration Type" configurations
        if (this.factory is UnknownConfigurationType) return null

        // Configurations that are not target-aware are treated as runnable on the default target.
        val canRunOnDefault = (this.configuration as? TargetAwareRunProfile)?.canRunOn(DefaultExecutionTarget.INSTANCE) ?: true
        return CodeWithMeRunConfigurationModel(this.configuration.name, this.folderName, this.configuration.icon?.toModel(),
                                               this.type.id, this.factory.id,
                                               this.configuration is ExternalSystemRunConfiguration,
                                               this.isActivateToolWindowBeforeRun,
                                               this.isFocusToolWindowBeforeRun,
                                               canRunOnDefault).apply {
            // Client run request handler. Without full run access, the client gets a notification
            // and nothing is launched.
            execute.set { args ->
                if (ClientPermissionManager.getInstance(session).runAccess != RunAccessLevel.FullAccess) {
                    logger.info("A client tries to run Run action without permissions: clientId=${ClientId.current}")
                    val notification = Notification("RDCT PermissionManager",
                                                    SplitBackendBundle.message("notification.title.can.not.execute.run.action"),
                                                    SplitBackendBundle.message("notification.content.you.do.not.have.necessary.permissions"),
                                                    NotificationType.INFORMATION)
                    notification.notifyClient(session)
                    return@set
                }

                // Only the default Run executor is accepted; any other executor id throws
                // IllegalStateException from check.
                check(args.executorId == DefaultRunExecutor.EXECUTOR_ID) { "Must be DefaultRunExecutor.EXECUTOR_ID" }
                val executor = DefaultRunExecutor()

                logger.info("Trying to find runner and configuration settings for configuration \"${this@toModel.configuration}\"")
                // Settings are looked up again by configuration, so a configuration removed since
                // publishing causes an error here.
                val runnerSettings = RunManager.getInstance(session.project).findSettings(this@toModel.configuration)
                                     ?: error("Can't find runner and configuration settings")

                logger.info("Trying to create an execution environment for executor \"${executor.id}\" and configuration \"${this@toModel.configuration}\"")
                val builder = ExecutionEnvironmentBuilder.createOrNull(executor, runnerSettings) ?: error("Can't create an environment builder")

                // The environment is built for the host's currently active execution target.
                val environment = builder.activeTarget().build()
                // Launched under the local client id so the run is started as the host's and not
                // the requesting client's; restartRunProfile may replace an already running
                // instance.
                ClientId.withExplicitClientId(ClientId.localId) {
                    ExecutionManager.getInstance(session.project).restartRunProfile(environment)
                }
            }

            // Remove requests are handled for as long as the service lives and need full file
            // access, since removing a configuration changes project files.
            remove.advise(serviceLifetime) {
                if (ClientPermissionManager.getInstance(session).fileAccess != FileAccessLevel.FullAccess) {
                    logger.info("A client tries to run Write action without permissions: clientId=${ClientId.current}")
                    val notification = Notification("RDCT PermissionManager",
                                                    SplitBackendBundle.message("notification.title.can.not.execute.write.action"),
                                                    SplitBackendBundle.message("notification.content.you.do.not.have.necessary.permissions"),
                                                    NotificationType.INFORMATION)
                    notification.notifyClient(session)
                    return@advise
                }

                // Removal fires the RunManager listener above, which then drops the entry from the
                // model.
                RunManager.getInstance(session.project).removeConfiguration(settings = this@toModel)
            }
        }
    }

    /**
     * Groups become a group model whose nested editors are converted recursively and cast to
     * SimpleSettingsEditorModel; any other editor becomes a simple model holding an empty label.
     */
    private fun <T> SettingsEditor<T>.toModel(): SettingsEditorModelBase {
        return (this as? SettingsEditorGroup<T>)?.let {
            SettingsEditorGroupModel(it.editors.map { pair -> NamedEditor(pair.first, pair.second.toModel() as SimpleSettingsEditorModel) })
        } ?: SimpleSettingsEditorModel(ComponentConverterUtil.toBeLabel(""))
    }

    /**
     * Only the factory id is sent.
     */
    private fun ConfigurationFactory.toModel(): CodeWithMeConfigurationFactoryModel {
        return CodeWithMeConfigurationFactoryModel(this.id)
    }

    /**
     * Factories are sent as a list of ids, matching the separate configurationFactories map filled
     * in bindWithModel.
     */
    private fun ConfigurationType.toModel(): CodeWithMeConfigurationTypeModel {
        return CodeWithMeConfigurationTypeModel(this.displayName, this.id,
                                                this.icon.toModel(),
                                                this.tag,
                                                this.configurationTypeDescription,
                                                this.configurationFactories.map { it.id },
                                                this.helpTopic,
                                                this.isManaged)
    }

}
