/*
 * Decides which Swing components in a Lux-adapted window are turned into backend control models,
 * then binds them. accept is asked per component and answers ACCEPT_SKIP_SUBTREE for accepted
 * ones. bind then converts the component with toBeModel for the adapter's session and switches off
 * local editor painting for the binding's lifetime. It returns the model together with the
 * component that hosts it.
 */
package com.jetbrains.rdserver.lux.local

import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.RemoteTransferUIManager
import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBinder.AcceptBehavior.DO_NOT_ACCEPT
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.awt.Component
import java.awt.Dialog
import java.awt.Window
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.RootPaneContainer

class LuxBackendLocalBeControlBinder : LuxBackendLocalBinder {
  /**
   * Checks run in order and the first match rejects the editor: forbidden for Lux, a diff editor,
   * a window that is the settings host or is a modal dialog or owned by one, or nested in a scroll
   * pane.
   */
  private fun shouldAcceptEditor(component: EditorComponentImpl, adapter: LuxComponentAdapter): Boolean {
    val editor = component.editor
    return when {
      RemoteTransferUIManager.isBeControlizationForbiddenInLux(editor) -> false
      component.editor.editorKind == EditorKind.DIFF ->
        false
      isInsideSettingsHostWindow(adapter.window) || isWindowOrItsAncestorModal(adapter.window) ->
        false
      isInsideScrollPane(component.editor.component) ->
        // editors nested inside another scroll pane are not forwarded
        false
      else -> true
    }
  }

  private fun shouldAcceptComponent(component: JComponent): Boolean {
    return when {
      RemoteTransferUIManager.isBeControlizationForbiddenInLux(component) -> false
      else -> true
    }
  }

  /**
   * Walks the parent chain given by TreeTraverse.pathToRoot and reports true as soon as a
   * JScrollPane appears.
   */
  private fun isInsideScrollPane(component: Component): Boolean {
    return TreeTraverse.pathToRoot(component, Component::getParent).any { it is JScrollPane }
  }

  /**
   * Components marked well controlizable are accepted outright, consoles and editors must pass
   * their own filters, and JCEF browser panels are accepted; a console or editor that fails its
   * filter still falls through to the later checks.
   */
  override fun accept(component: JComponent, adapter: LuxComponentAdapter): LuxBackendLocalBinder.AcceptBehavior {
    return when {
      RemoteTransferUIManager.isWellBeControlizable(component) -> ACCEPT_SKIP_SUBTREE
      component is ConsoleViewImpl && shouldAcceptComponent(component) -> ACCEPT_SKIP_SUBTREE
      component is EditorComponentImpl && shouldAcceptEditor(component, adapter) -> ACCEPT_SKIP_SUBTREE
      isJBCefBrowserPanel(component) -> ACCEPT_SKIP_SUBTREE
      else -> DO_NOT_ACCEPT
    }
  }

  /**
   * Without a session nothing can be tracked, so the adapter is reported as an error and null is
   * returned instead of a binding.
   */
  override fun bind(lifetime: Lifetime, component: JComponent, adapter: LuxComponentAdapter): LuxBackendLocalBinder.BindingInfo? {
    val session = adapter.session
    if (session == null) {
      logger.error("Binding local components to unbound adapter $adapter")
      return null
    }

    // The conversion is tied to the binding lifetime, so tracking of the component ends with it.
    val model = component.toBeModel(TrackOptions(session, context = BeConversionContext.LUX), lifetime)

    suppressPainting(component, lifetime)

    // For editors the host is the editor's scroll pane rather than the inner component; any other
    // component hosts itself.
    val hostComponent = getHostComponent(component)

    return LuxBackendLocalBinder.BindingInfo(LxLocalBeControl(model), hostComponent)
  }

  /**
   * LanguageConsoleImpl is tested before ConsoleViewImpl so that both its output editor and its
   * input editor are suppressed. The casts to EditorImpl throw if an editor is some other
   * implementation. Browser panels and quickly painted components need no suppression, and
   * anything else is only logged.
   */
  private fun suppressPainting(component: JComponent, lifetime: Lifetime) {
    if (component is EditorComponentImpl) {
      val editor = component.editor
      suppressEditorPainting(editor, lifetime)
    }
    else if (component is LanguageConsoleImpl) {
      val editor = component.editor as EditorImpl
      suppressEditorPainting(editor, lifetime)
      val consoleEditor = component.consoleEditor as EditorImpl
      suppressEditorPainting(consoleEditor, lifetime)
    }
    else if (component is ConsoleViewImpl) {
      val editor = component.editor as EditorImpl
      suppressEditorPainting(editor, lifetime)
    }
    else if (isJBCefBrowserPanel(component) || RemoteTransferUIManager.isPaintedQuickly(component)) {
      // OK
    }
    else {
      logger.warn("Can't suppress painting of $component")
    }
  }

  private fun suppressEditorPainting(editor: EditorImpl, lifetime: Lifetime) {
    // Painting is turned off now and back on when the lifetime terminates; if the lifetime is
    // already terminated, neither action runs.
    lifetime.bracketIfAlive({ editor.suppressPainting(true) }, { editor.suppressPainting(false) })
  }

  private fun getHostComponent(component: JComponent): JComponent {
    return if (component is EditorComponentImpl) component.editor.scrollPane else component
  }

  private fun isJBCefBrowserPanel(component: JComponent): Boolean {
    // the browser panel class of JBCefBrowser is matched by name
    var currentClass: Class<*>? = component.javaClass
    while (currentClass != null) {
      if (currentClass.name == "com.intellij.ui.jcef.JBCefBrowser\$MyPanel") {
        return true
      }
      currentClass = currentClass.getSuperclass()
    }

    return false
  }

  /**
   * Checks whether the window or any of its owners is a modal dialog.
   */
  private fun isWindowOrItsAncestorModal(window: Window): Boolean {
    // For example, a non-modal dialog owned by a modal dialog returns true, while a chain that
    // ends with a null owner without meeting a modal Dialog returns false.
    return (window is Dialog && window.isModal) || window.owner?.let { isWindowOrItsAncestorModal(it) } == true
  }

  /**
   * Checks whether the window's root pane is marked as the settings host window.
   */
  private fun isInsideSettingsHostWindow(window: Window): Boolean {
    // A window that is not a RootPaneContainer, a missing root pane, or a property that is not
    // exactly true all give false.
    return (window as? RootPaneContainer)?.rootPane?.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY) == true
  }

  companion object {
    private val logger = Logger.getInstance(LuxBackendLocalBeControlBinder::class.java)
  }
}
