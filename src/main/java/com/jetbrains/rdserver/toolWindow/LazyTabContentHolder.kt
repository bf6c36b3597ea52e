/*
 * Keeps one tool window tab's remote control lazily filled: it holds real content only while the
 * window is shown and this tab is selected, and a focusable spacer otherwise. A reactive isActive
 * flag drives this. It is fed from the BeToolWindow state, selected index and tab list, and each
 * change rebuilds the element inside one fixed vertical grid under a fresh nested lifetime. In
 * direct-transfer mode the Swing component is projected, the local content shows a placeholder
 * label, and the component's size and graphics configuration are saved on the tool window for the
 * next projection. registerListeners must be called before anything becomes active.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTab
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.ide.model.ToolWindowComponentId
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.ui.bedsl.dsl.setElement
import com.jetbrains.rd.ui.bedsl.dsl.spacer
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.lux.util.RenderingContext
import com.jetbrains.rdserver.lux.util.createDirectTransferComponent
import com.jetbrains.rdserver.ui.converters.TrackOptions
import java.beans.PropertyChangeListener
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.SwingUtilities

internal class LazyTabContentHolder(
  val session: ClientProjectSession,
  val content: Content,
  val toolWindow: ToolWindow,
  val beToolWindow: BeToolWindow,
  val lifetime: Lifetime,
  val isDirectTransfer: Boolean,
  val trackOptions: TrackOptions,
) {
  companion object {
    private val logger = Logger.getInstance(LazyTabContentHolder::class.java)

    /**
     * If this key is set, it means that the component is projected, and this is a debug information string
     * that specifies who projected it.
     */
    private const val TRACE_INFO_KEY = "LazyTabContentHolder.trace.info"
  }

  /**
   * Created once and never replaced; only its element changes, so callers can embed it once and
   * keep it.
   */
  val beControl: BeGrid = verticalGrid {  }

  private val isActive: Property<Boolean> = Property(false)

  init {
    // Each value gets its own nested lifetime that ends when the value changes or the outer
    // lifetime ends, which undoes the placeholder, the client property and the listeners of the
    // previous content.
    isActive.view(lifetime) { beControlLifetime, isActive ->
      if (logger.isDebugEnabled) {
        logger.debug(
          "$content became ${if (isActive) "" else "in"}active")
      }
      beControl.setElement(createBeContent(isActive, beControlLifetime))
    }
  }

  private fun createBeContent(isActive: Boolean, beControlLifetime: Lifetime): BeControl {
    if (!isActive) {
      // Focusable so the inactive tab still has something to take focus.
      return spacer().apply {
        focusable.set(true)
      }
    }
    else if (isDirectTransfer) {
      val contentControl = content.component

      // Report if the component is already projected by another holder
      contentControl.getClientProperty(TRACE_INFO_KEY)?.let { alreadyStoredDebugInfo ->
        logger.error("Content of ${debugDisplayName(content)} is lux-ified already by $alreadyStoredDebugInfo")
      }

      val replacedLabel = JLabel(SplitBackendBundle.message("toolwindow.component.is.projected.label"))

      swapOutProjectedContent(beControlLifetime, replacedLabel)

      val rdContentControl = toolWindow.contentManager.component
      val parentWindow = SwingUtilities.getWindowAncestor(rdContentControl)
      // Holds whatever an earlier projection stored, or null, and is passed as pre-render
      // information to size the new projection.
      val existingRenderingContext = toolWindow.renderingContext

      val component = createDirectTransferComponent(
        lifetime = beControlLifetime,
        session = session.appSession,
        component = contentControl,
        dataContextComponent = rdContentControl,
        explicitOwner = parentWindow,
        preRenderInfo = existingRenderingContext,
      )
      if (logger.isTraceEnabled) {
        logger.trace("Toolwindow content ${debugDisplayName(content)} got lux $component, recovered rendering context: $existingRenderingContext")
      }

      // From here on, the size and graphics configuration are saved back to the tool window when
      // content is removed or this projection ends.
      trackOwnRenderingContext(beControlLifetime)

      // Mark the component as projected while the lifetime is alive
      beControlLifetime.bracketIfAlive(
        {
          contentControl.putClientProperty(TRACE_INFO_KEY, debugDisplayName(content))
        },
        {
          contentControl.putClientProperty(TRACE_INFO_KEY, null)
        }
      )

      return component
    }
    else {
      val project = toolWindow.project
      val id = ToolWindowComponentId(project.getRdProjectId(), toolWindow.id)
      // The converted control is parented to an id built from the project's rd id and the tool
      // window id.
      return createContentBeControl(content, trackOptions.mutate(parentId = id), beControlLifetime)
    }
  }

  /**
   * For example, "Project/Files/Main" for title Project, tab Files and display name Main.
   */
  private fun debugDisplayName(content: Content) = "${content.toolwindowTitle}/${content.tabName}/${content.displayName}"

  /**
   * Replaces the projected component of the content with a placeholder while the lifetime is alive
   */
  private fun swapOutProjectedContent(beControlLifetime: Lifetime, placeholderControl: JComponent) {
    content.putUserData(Content.REPLACEMENT_COMPONENT, placeholderControl)
    beControlLifetime.onTermination {
      // Cleared only if the placeholder is still ours, so a replacement set later by someone else
      // is left alone.
      if (content.getUserData(Content.REPLACEMENT_COMPONENT) == placeholderControl) {
        content.putUserData(Content.REPLACEMENT_COMPONENT, null)
      }
    }
  }

  fun registerListeners(tab: BeTab) {
    // Each source recomputes visibility from all three properties and ignores the value it
    // carries.
    beToolWindow.state.flowInto(lifetime, isActive) { isContentVisible(tab) }
    beToolWindow.content.selectedIndex.flowInto(lifetime, isActive) { isContentVisible(tab) }
    beToolWindow.content.tabs.flowInto(lifetime, isActive) { isContentVisible(tab) }
    // Sets the current visibility right away, without waiting for the next change of any source.
    isActive.set(isContentVisible(tab))

    val toTrackContent = PropertyChangeListener { event ->
      if (event.propertyName == "component" && isActive.value) {
        // force recreation of the projected content
        isActive.set(false)
        // Going through false ends the old projection's lifetime before a new one is built for the
        // new component.
        isActive.set(true)
      }
    }
    content.addPropertyChangeListener(toTrackContent)
    lifetime.onTermination { content.removePropertyChangeListener(toTrackContent) }
  }

  /**
   * The component is captured now, so a later change of content.component does not redirect the
   * saving.
   */
  private fun trackOwnRenderingContext(lifetime: Lifetime) {
    val contentManager = toolWindow.contentManager
    val contentControl = content.component

    val listener = object : ContentManagerListener {
      // Runs before any content is removed from the manager, while the component may still be
      // displayable.
      override fun contentRemoveQuery(event: ContentManagerEvent) = storeRenderingContext(contentControl)
    }

    contentManager.addContentManagerListener(listener)
    lifetime.onTermination {
      contentManager.removeContentManagerListener(listener)
      storeRenderingContext(contentControl)
    }
  }

  private fun storeRenderingContext(component: JComponent) {
    // A missing state is not equal to Hidden, so it still leads to storing; an explicit Hidden
    // clears the saved context instead.
    if (beToolWindow.state.valueOrNull != BeToolWindowState.Hidden) {
      val graphicsConfiguration = component.graphicsConfiguration
      // Null while the component is not displayable; the previously stored context is then kept.
      if (graphicsConfiguration == null) {
        if (logger.isTraceEnabled) {
          logger.trace("Couldn't store rendering context, not displayable: $content")
        }
      }
      else {
        val context = RenderingContext(component.width, component.height, graphicsConfiguration)

        if (logger.isTraceEnabled) {
          logger.trace("Storing $context for $content")
        }
        toolWindow.renderingContext = context
      }
    }
    else {
      if (logger.isTraceEnabled) {
        logger.trace("Tool window is hidden, clearing rendering context for $content")
      }
      toolWindow.renderingContext = null
    }
  }

  private fun isContentVisible(tab: BeTab): Boolean {
    // A missing state counts as Hidden and a missing index as 0. For example, with tabs [A, B],
    // index 1 and a shown window, only B is visible; an index beyond the list gives null, so no
    // tab is.
    val isWindowShown = beToolWindow.state.valueOrDefault(BeToolWindowState.Hidden) != BeToolWindowState.Hidden
    val selectedIndex = beToolWindow.content.selectedIndex.valueOrDefault(0)
    val isTabSelected = beToolWindow.content.tabs.getOrNull(selectedIndex) == tab
    return isWindowShown && isTabSelected
  }

}
