package com.jetbrains.rdserver.toolWindow

import com.intellij.ide.actions.OccurenceNavigatorFinder
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.Content
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelExtractor
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeTab
import com.jetbrains.rd.ide.model.RdToolWindowAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.setText
import com.jetbrains.rd.ui.bedsl.dsl.tab
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.IMutablePropertyBase
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rdserver.lux.util.RenderingContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.beans.PropertyChangeListener
import javax.swing.JComponent

private const val RENDERING_CONTEXT_KEY = "backend.tool.window.rendering.context"

internal fun findViewModelExtractor(id: String,
                                    session: ClientProjectSession): ToolWindowViewModelExtractor? =
  ToolWindowViewModelExtractor.EP_NAME.findFirstSafe { it.isApplicable(id, session) }

internal fun findToolWindowFactory(id: String): ToolWindowFactory? =
  ToolWindowEP.EP_NAME.findFirstSafe { it.id == id }?.run {
    getToolWindowFactory(pluginDescriptor)
  }

/**
 * Stored as a client property on the content manager's component, so there is no storage once the
 * content manager is disposed: reads then give null and writes are dropped.
 */
internal var ToolWindow.renderingContext: RenderingContext?
  get() = renderingContextStorage?.getClientProperty(RENDERING_CONTEXT_KEY) as? RenderingContext
  set(value) = renderingContextStorage?.putClientProperty(RENDERING_CONTEXT_KEY, value) ?: Unit

private val ToolWindow.renderingContextStorage
  get(): JComponent? = contentManager.run {
    //TODO: make sure that component is not store somewhere
    if (!isDisposed) component else null
  }

fun createContentBeControl(content: Content,
                           trackOptions: TrackOptions,
                           lifetime: Lifetime): BeControl =
  content.component.toBeModel(trackOptions, lifetime)

fun createBeTab(lifetime: Lifetime,
                content: Content,
                beControl: BeControl): BeTab =
  tab(label(content.displayName ?: "", content.icon?.toModel()), content.isCloseable) { beControl }.apply {
    adviseOnLabelChanges(content, lifetime)
  }

/**
 * Keeps the tab label and icon in step with the content; the listener is removed when the lifetime
 * ends, so tabs don't hold on to the content.
 */
internal fun BeTab.adviseOnLabelChanges(content: Content, lifetime: Lifetime) {
  val listener = PropertyChangeListener {
    when (it.propertyName) {
      "displayName" -> {
        (tabName as BeAbstractText).setText(content.displayName ?: "")
      }
      "icon" -> {
        tabName.icon.set(content.icon?.toModel())
      }
      else -> {}
    }
  }
  content.addPropertyChangeListener(listener)
  lifetime.onTermination {
    content.removePropertyChangeListener(listener)
  }
}

internal fun ToolWindowAccessLevel.toRdAccessLevel(): RdToolWindowAccessLevel {
  return when (this) {
    ToolWindowAccessLevel.Disabled -> RdToolWindowAccessLevel.Disabled
    ToolWindowAccessLevel.Readonly -> RdToolWindowAccessLevel.Readonly
    ToolWindowAccessLevel.FullAccess -> RdToolWindowAccessLevel.FullAccess
  }
}

/**
 * Removes stale keys first, then writes every entry, so unchanged keys are set again too. Example:
 * target {a,b}, newValue {b,c} removes a, then sets b and c.
 */
internal fun <K, V> updateMap(target: IMutableViewableMap<K, V>, newValue: Map<K, V>) {
  (target.keys - newValue.keys).forEach {
    target.remove(it)
  }
  newValue.forEach {
    target[it.key] = it.value
  }
}

internal fun trackOccurenceNavigator(lifetime: Lifetime, content: Content, property: IMutablePropertyBase<Boolean>) {
  // Each component change ends the previous tracking lifetime before starting a new one, so only
  // the current component is watched.
  val componentLifetime = SequentialLifetimes(lifetime)
  val listener = PropertyChangeListener {
    if (it.propertyName == "component") trackComponent(content, componentLifetime, property)
  }
  // Does nothing if the lifetime is already terminated; otherwise tracks the current component
  // before listening for it to be replaced.
  lifetime.bracketIfAlive({
                            trackComponent(content, componentLifetime, property)
                            content.addPropertyChangeListener(listener)
                          }, {
                            content.removePropertyChangeListener(listener)
                          })
}

private fun trackComponent(content: Content, componentLifetime: SequentialLifetimes, property: IMutablePropertyBase<Boolean>) {
  // The navigator presence is pushed into the property until the next component replaces this one
  // or the outer lifetime ends.
  OccurenceNavigatorFinder.trackNavigatorPresence(content.component, componentLifetime.next().createNestedDisposable()) {
    property.set(it)
  }
}
