/*
 * Registers the VNC screen forwarding target type and refuses to load when screen forwarding is
 * unavailable. It creates configurations, copies them, and serves each one as its own serializer.
 * It also turns a configuration into a VncScreenForwardingTargetEnvironmentRequest that starts the
 * processes. The settings page binds its three rows straight to configuration properties, so
 * applied edits land in the same object that getState later persists.
 */
package com.jetbrains.rdserver.screenForwarding.vnc

import com.intellij.execution.target.LanguageRuntimeType
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.TargetEnvironmentType
import com.intellij.icons.AllIcons
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.intellij.openapi.options.BoundConfigurable
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.bindValue
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.screenForwarding.isScreenForwardingAvailable
import javax.swing.Icon

class VncScreenForwardingTargetType : TargetEnvironmentType<VncScreenForwardingTargetEnvironmentConfiguration>(TYPE_ID) {
    init {
        // Throwing ExtensionNotApplicableException from the constructor makes the platform skip
        // this extension, so the type is not offered where forwarding is unavailable.
        if (!isScreenForwardingAvailable()) {
            throw ExtensionNotApplicableException.create()
        }
    }

    /**
     * The target is reported as the local machine.
     */
    override fun isLocalTarget(): Boolean = true

    override fun createEnvironmentRequest(project: Project?,
                                    config: VncScreenForwardingTargetEnvironmentConfiguration): TargetEnvironmentRequest =
        VncScreenForwardingTargetEnvironmentRequest(config)

    override fun createConfigurable(project: Project,
                           config: VncScreenForwardingTargetEnvironmentConfiguration,
                           defaultLanguage: LanguageRuntimeType<*>?,
                           parentConfigurable: Configurable?): Configurable =
        object : BoundConfigurable(TYPE_ID) {
            override fun createPanel(): DialogPanel {
                return panel {
                    row(SplitBackendBundle.message("screen.forwarding.vnc.settings.screen.size.label")) {
                        // Bound directly to config.screenSize, which is passed to startXvfb; the
                        // MyState default 1920x1200x24 shows the expected form.
                        textField()
                                .bindText(config::screenSize)
                    }
                    row(SplitBackendBundle.message("screen.forwarding.vnc.settings.scale.factor.label")) {
                        // Allows 0.25 to 3.0 in steps of 0.25; the value is narrowed to Float both
                        // when saved and when passed to startX11Vnc.
                        spinner(0.25..3.0, 0.25)
                                .bindValue(config::scaleFactor)
                    }
                    row(SplitBackendBundle.message("screen.forwarding.vnc.settings.window.manager.command.label")) {
                        textField()
                                .bindText(config::windowManagerCommand)
                    }
                }

            }
        }

    override val displayName: String
        get() = SplitBackendBundle.message("screen.forwarding.target.vnc.type.name")

    override val icon: Icon
        get() = AllIcons.CodeWithMe.CwmScreenOn

    override fun createDefaultConfig(): VncScreenForwardingTargetEnvironmentConfiguration =
        VncScreenForwardingTargetEnvironmentConfiguration()

    /**
     * Copies each field by hand, so a field added to the configuration must also be added here or
     * duplicates will lose it.
     */
    override fun duplicateConfig(config: VncScreenForwardingTargetEnvironmentConfiguration): VncScreenForwardingTargetEnvironmentConfiguration =
        VncScreenForwardingTargetEnvironmentConfiguration().also {
            it.screenSize = config.screenSize
            it.scaleFactor = config.scaleFactor
            it.windowManagerCommand = config.windowManagerCommand
        }

    /**
     * The configuration implements PersistentStateComponent itself, so its getState and loadState
     * do the saving and loading.
     */
    override fun createSerializer(
        config: VncScreenForwardingTargetEnvironmentConfiguration
    ): PersistentStateComponent<*> = config

    companion object {
        /**
         * The same id is passed to the configuration, the type and the configurable.
         */
        const val TYPE_ID = "screenForwardingVnc"
    }
}
