/*
 * Bridges a Swing window that hosts an embedded panel to an LxPanel model. The companion factory
 * builds the model from the layout source, the frontend focusability flag and debugging info: the
 * parent hierarchy, the creation stack and the panel's class name. The adapter then pushes the
 * window's preferred, minimum and maximum sizes into the model, and applies sizes received from
 * the client to the content pane. Deferred size work runs through SwingUtilities.invokeLater. The
 * content pane is expected to be a LuxContentPaneWrapper; when it is not, an error is logged and
 * size and key handling fall back.
 */
package com.jetbrains.rdserver.lux.adapter

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.jetbrains.rd.ide.model.LuxLayoutSource
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.ide.model.LxPanelInfo
import com.jetbrains.rd.ide.model.LxSize
import com.jetbrains.rd.platform.codeWithMe.lux.toLx
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.lux.awt.LuxContentPaneWrapper
import com.jetbrains.rdserver.lux.util.RenderingContext
import com.jetbrains.rdserver.lux.util.collectHierarchy
import com.jetbrains.rdserver.lux.util.getCreationStack

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.Window

import javax.swing.JComponent
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities

class LuxPanelAdapter private constructor(
  lifetime: Lifetime,
  panelModel: LxPanel,
  window: Window,
) : LuxComponentAdapter(lifetime, panelModel, window) {

  companion object {
    /**
     * realParent may be null, and collectHierarchy is called on the nullable receiver. A panel
     * that is not a JComponent passes null to getCreationStack.
     */
    fun create(
      lifetime: Lifetime,
      panel: Component,
      window: Window,
      realParent: Container?,
      layoutSource: LuxLayoutSource = LuxLayoutSource.Frontend,
      focusableOnFrontend: Boolean = true
    ): LuxPanelAdapter {
      val panelModel = LxPanel(
        layoutSource,
        focusableOnFrontend,
        LxPanelInfo(
          hierarchy = realParent.collectHierarchy(),
          creationStackTrace = (panel as? JComponent).getCreationStack(),
          componentType = panel::class.java.simpleName,
        )
      )
      // The constructor is private, so every instance is built through this factory.
      return LuxPanelAdapter(lifetime, panelModel, window)
    }
  }

  /**
   * Initial size preferences are synced immediately
   */
  fun setInitialSizePreferences() {
    // If reading or converting one size throws, the exception is logged and the sizes after it are
    // not set.
    runCatching {
      val preferredSize = window.preferredSize.toLx()
      if (logger.isTraceEnabled) logger.trace("Initial preferred size: $preferredSize")
      model.preferredSize.set(preferredSize)
      val minimumSize = window.minimumSize.toLx()
      if (logger.isTraceEnabled) logger.trace("Initial minimum size: $minimumSize")
      model.minimumSize.set(minimumSize)
      val maximumSize = window.maximumSize.toLx()
      if (logger.isTraceEnabled) logger.trace("Initial maximum size: $maximumSize")
      model.maximumSize.set(maximumSize)
    }.getOrLogException(Logger.getInstance(LuxPanelAdapter::class.java))
  }

  fun setMinimumSize(size: Dimension) {
    if (logger.isTraceEnabled) logger.trace("Set minimumSize. Old value: ${model.minimumSize.valueOrNull}. New value: ${size.toLx()}. Node: ${model.location}")
    // The Throwable is logged only for its stack trace, which shows the caller that changed the
    // size.
    if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())
    model.minimumSize.set(size.toLx())
  }

  fun setMaximumSize(size: Dimension) {
    if (logger.isTraceEnabled) logger.trace("Set maximumSize. Old value: ${model.maximumSize.valueOrNull}. New value: ${size.toLx()}. Node: ${model.location}")
    if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())
    model.maximumSize.set(size.toLx())
  }

  fun setPreferredSize(size: Dimension) {
    if (logger.isTraceEnabled) logger.trace("Set preferredSize. Old value: ${model.preferredSize.valueOrNull}. New value: ${size.toLx()}. Node: ${model.location}")
    if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())
    model.preferredSize.set(size.toLx())
  }

  override fun sendSizeToClientIfNeeded(initialSize: Dimension?) {
    SwingUtilities.invokeLater {
      val content = getContent() ?: return@invokeLater

      // model.size holds the size last reported for the client. The result is written to
      // preferredSize, not to size.
      val clientSize = model.size.valueOrNull as LxSize?
      val newSize = initialSize ?: content.preferredSize
      // The update is skipped only when both dimensions are non-positive, so a size of 0x50 is
      // still sent.
      if (newSize.width <= 0 && newSize.height <= 0) {
        return@invokeLater
      }
      // For example, if the client has 300x200 and the new size is 300x200, nothing is sent. A new
      // size of 320x200 sets preferredSize to 320x200.
      val requiresInvalidation = clientSize == null || !(clientSize.width == newSize.width && clientSize.height == newSize.height)
      if (!requiresInvalidation) {
        return@invokeLater
      }

      if (logger.isTraceEnabled) logger.trace("Set preferredSize. Old value: ${model.preferredSize.valueOrNull}. New value: ${newSize.toLx()}. Node: ${model.location}")
      if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())
      model.preferredSize.set(newSize.toLx())
    }
  }

  override fun receiveSize(width: Int, height: Int) {
    SwingUtilities.invokeLater {
      // Posted tasks can run after the adapter's lifetime has ended, so they are dropped at that
      // point.
      if (lifetime.isNotAlive) return@invokeLater
      super.receiveSize(width, height)
      val content = getContent() ?: return@invokeLater
      // The base class records the size first, and only then is the Swing content resized to
      // match.
      content.size = Dimension(width, height)
    }
  }

  private fun getContent(): LuxContentPaneWrapper? {
    // The window is assumed to be a RootPaneContainer.
    val content = (window as RootPaneContainer).contentPane
    if (content is LuxContentPaneWrapper) {
      return content
    }
    logger.error("Expected LuxContentPaneWrapper, got $content")
    return null
  }

  override fun runWithKeyEventCatching(action: () -> Unit): Boolean {
    // The content wrapper takes the key events when it is present. Otherwise the base
    // implementation handles them.
    getContent()?.let { return it.runWithKeyEventCatching(action) }
    return super.runWithKeyEventCatching(action)
  }

  fun preConfigure(context: RenderingContext) {
    if (logger.isTraceEnabled) logger.trace("Pre-configuring component with $context")
    // This calls the base receiveSize directly and synchronously, so the content pane is not
    // resized here. Visibility is set last, after the size and graphics configuration are in
    // place.
    super.receiveSize(context.width, context.height)
    setGraphicsConfiguration(context.graphicsConfiguration)
    window.isVisible = true
  }
}
