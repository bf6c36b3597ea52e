// Stand-in for the IDE platform: asks the frontend of a split IDE to show the settings dialog.
package com.intellij.platform.split.settings

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.project.Project
import com.intellij.platform.rpc.topics.ApplicationRemoteTopic

data class ShowSettingsRequest(val project: Project?, val selectedConfigurable: Configurable?, val filter: String?, val groups: List<ConfigurableGroup?>)

val SHOW_SETTINGS_REMOTE_TOPIC: ApplicationRemoteTopic<ShowSettingsRequest> = ApplicationRemoteTopic("ShowSettingsRemoteTopic")
