/*
 * Keeps spotlight highlighting on backend settings components in step with the filter text that
 * the remote session pushes. Each pushed string is written into a private search field that a
 * settings filter is built on. When the filter asks for a spotlight update, every registered
 * painter is refreshed. Painters are registered per component and dropped when their lifetime
 * ends.
 */
package com.jetbrains.rdserver.options

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.options.newEditor.SettingsFilter
import com.intellij.openapi.options.newEditor.SettingsTreeView
import com.intellij.openapi.options.newEditor.SpotlightPainter
import com.intellij.openapi.project.Project
import com.intellij.ui.SearchTextField
import com.intellij.ui.treeStructure.SimpleNode
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import javax.swing.JComponent

private val LOG = logger<BackendSpotlightsManager>()

internal class BackendSpotlightsManager(
  project: Project?,
  configurables: List<ConfigurableGroup>,
  settingsSession: RemoteSettingsSession,
  lifetime: Lifetime,
  coroutineScope: CoroutineScope,
) {
  private val spotlightPainters = mutableListOf<SpotlightPainter>()
  private val searchTextField = SearchTextField()
  private val settingsFilter = SpotlightSettingsFilter(
    myProject = project,
    groups = configurables,
    search = searchTextField,
    coroutineScope,
  )

  init {
    // Pushed text goes into the search field the filter was built on, so the filter works on it as
    // its search text.
    settingsSession.updateSpotlights.advise(lifetime) { spotlightFilterText ->
      searchTextField.text = spotlightFilterText
    }
  }

  fun installSpotlightPainter(component: JComponent, configurable: Configurable, lifetime: Lifetime) {
    val painter = SpotlightPainter(component) {
      // hidden components are not repainted
      if (component.isVisible) {
        it.update(settingsFilter, configurable, component)
      }
    }.apply {
      // Schedules a first update so a newly added component reflects the current filter text.
      updateLater()
    }
    spotlightPainters += painter

    // Once this lifetime ends, later filter changes no longer update the component.
    lifetime.onTermination {
      spotlightPainters -= painter
    }
  }

  private fun updateSpotlights(now: Boolean) {
    for (spotlightPainter in spotlightPainters) {
      // Each painter is guarded on its own, so one failure is logged without skipping the rest.
      try {
        if (now) {
          spotlightPainter.updateNow()
        }
        else {
          spotlightPainter.updateLater()
        }
      }
      catch (e: Throwable) {
        LOG.error(e)
      }
    }
  }

  private inner class SpotlightSettingsFilter(
    myProject: Project?,
    groups: List<ConfigurableGroup>,
    search: SearchTextField,
    coroutineScope: CoroutineScope,
  ) : SettingsFilter(myProject, groups, search, coroutineScope) {

    override fun getConfigurable(node: SimpleNode?): Configurable {
      return SettingsTreeView.getConfigurable(node)
    }

    /**
     * Looking up a node by configurable is not supported here and returns null.
     */
    override fun findNode(configurable: Configurable?): SimpleNode? = null

    /**
     * Passes the filter's update request to all registered painters, either now or later as
     * requested.
     */
    override fun updateSpotlight(now: Boolean) {
      updateSpotlights(now)
    }
  }
}
