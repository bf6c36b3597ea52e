// Stand-in for the IDE platform: shows the settings dialog (an application service the plugin replaces); no dialog can be shown headless, so the request is kept.
package com.intellij.ide.actions

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.project.Project

open class ShowSettingsUtilImpl {
  class Request(val project: Project?, val groups: List<ConfigurableGroup?>, val toSelect: Configurable?, val filter: String?)

  /** The last settings dialog asked for. */
  @Volatile
  var lastRequest: Request? = null
    private set

  open fun doShow(project: Project?, groups: List<ConfigurableGroup>, toSelect: Configurable?, filter: String?) {
    lastRequest = Request(project, groups, toSelect, filter)
  }

  open suspend fun showSettingsDialog(project: Project, groups: List<ConfigurableGroup?>) {
    lastRequest = Request(project, groups, null, null)
  }
}
