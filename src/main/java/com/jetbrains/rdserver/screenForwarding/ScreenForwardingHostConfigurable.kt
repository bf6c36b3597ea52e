/*
 * Builds the screen-forwarding settings page on the host, which the provider creates only when
 * isScreenForwardingAvailable returns true. createPanel binds four controls to properties of two
 * settings objects: the first path field writes to the common settings, and the checkbox and the
 * other two path fields write to the host settings. The bound panel copies values between controls
 * and properties on reset and apply, so the settings change only when the user applies the page.
 */
package com.jetbrains.rdserver.screenForwarding

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.options.BoundSearchableConfigurable
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableProvider
import com.intellij.openapi.ui.BrowseFolderDescriptor.Companion.withPathToTextConvertor
import com.intellij.openapi.ui.BrowseFolderDescriptor.Companion.withTextToPathConvertor
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.UiUtils
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.rd.platform.codeWithMe.screenForwarding.ScreenForwardingCommonSettings
import com.jetbrains.rdserver.SplitBackendBundle.message

internal class ScreenForwardingHostConfigurable : BoundSearchableConfigurable(
    message("screen.forwarding.configurable.name"),
    "screen.forwarding"
) {
    /**
     * Both overrides use the same availability check, so createConfigurable returns null, and
     * builds no page, whenever canCreateConfigurable would report false.
     */
    class Provider : ConfigurableProvider() {
        override fun createConfigurable(): Configurable? =
            if (isScreenForwardingAvailable()) ScreenForwardingHostConfigurable() else null

        override fun canCreateConfigurable(): Boolean = isScreenForwardingAvailable()
    }

    override fun createPanel(): DialogPanel {
        // Each settings instance is fetched once per panel build, and every binding below reads
        // and writes properties of these same two objects.
        val commonSettings = ScreenForwardingCommonSettings.getInstance()
        val hostSettings = ScreenForwardingHostSettings.getInstance()

        return panel {
            row(message("screen.forwarding.xpra.location.title")) {
                // The single-file descriptor lets the user pick a file, not a folder; the
                // converters show a presentable path in the field and turn the typed text back
                // into a canonical path for the chooser.
                textFieldWithBrowseButton(
                    FileChooserDescriptorFactory.createSingleFileDescriptor()
                        .withTitle(message("screen.forwarding.xpra.location.dialog.title"))
                        .withPathToTextConvertor(UiUtils::getPresentablePath)
                        .withTextToPathConvertor(UiUtils::getCanonicalPath)
                )
                    .bindText(commonSettings::xpraExecutablePath)
                    .align(AlignX.FILL)
                    .comment(message("screen.forwarding.xpra.location.comment"))
            }

            row {
                // The checkbox state maps directly onto the boolean useXvfb property of the host
                // settings.
                checkBox(message("screen.forwarding.prefer.xvfb.title"))
                    .bindSelected(hostSettings::useXvfb)
                    .comment(message("screen.forwarding.prefer.xvfb.comment"))
            }

            row(message("screen.forwarding.xpra.html5.client.location.title")) {
                // This field uses a folder descriptor, unlike the two file fields, so the chooser
                // selects a directory.
                textFieldWithBrowseButton(
                    FileChooserDescriptorFactory.createSingleFolderDescriptor()
                        .withTitle(message("screen.forwarding.xpra.html5.client.location.dialog.title"))
                        .withPathToTextConvertor(UiUtils::getPresentablePath)
                        .withTextToPathConvertor(UiUtils::getCanonicalPath)
                )
                    .bindText(hostSettings::xpraHtmlServerCustomLocation)
                    .align(AlignX.FILL)
                    .comment(message("screen.forwarding.xpra.html5.comment"))
            }

            row(message("screen.forwarding.nonvc.script.location.title")) {
                // The selected file path is stored in noVncCustomLocation, through the same path
                // conversion as the other fields.
                textFieldWithBrowseButton(
                    FileChooserDescriptorFactory.createSingleFileDescriptor()
                        .withTitle(message("screen.forwarding.novnc.script.location.dialog.title"))
                        .withPathToTextConvertor(UiUtils::getPresentablePath)
                        .withTextToPathConvertor(UiUtils::getCanonicalPath)
                )
                    .bindText(hostSettings::noVncCustomLocation)
                    .align(AlignX.FILL)
                    .comment(message("screen.forwarding.novnc.comment"))
            }
        }
    }
}
