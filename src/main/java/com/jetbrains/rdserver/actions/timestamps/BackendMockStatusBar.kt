/*
 * Stands in for a status bar on the backend and has no UI behind it. It exposes the given project,
 * plus a current-editor flow fixed to the given file editor. Calls that would change widgets or
 * the info text log an error, queries return null, and notification and refresh-indication calls
 * do nothing.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import java.awt.Color
import java.awt.Component
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.annotations.Nls

internal class BackendMockStatusBar(override val project: Project, val fileEditor: FileEditor?) : StatusBar {
  /**
   * Created once from the constructor argument and never changed by this class, so collectors only
   * ever see that one editor, which may be null.
   */
  override val currentEditor: StateFlow<FileEditor?> = MutableStateFlow(fileEditor)
  /**
   * No Swing component backs this bar, so callers get null here.
   */
  override fun getComponent(): JComponent? = null

  @Deprecated("Use StatusBarWidgetFactory")
  override fun addWidget(widget: StatusBarWidget) {
    // Every widget mutation, in each overload and in removeWidget and updateWidget, only logs an
    // error, so a widget passed in is never shown or tracked.
    Logger.getInstance(BackendMockStatusBar::class.java).error("Unsupported operation")
  }

  @Deprecated("Use StatusBarWidgetFactory")
  override fun addWidget(widget: StatusBarWidget, anchor: String) {
    Logger.getInstance(BackendMockStatusBar::class.java).error("Unsupported operation")
  }

  override fun addWidget(widget: StatusBarWidget, parentDisposable: Disposable) {
    Logger.getInstance(BackendMockStatusBar::class.java).error("Unsupported operation")
  }

  override fun addWidget(widget: StatusBarWidget, anchor: String, parentDisposable: Disposable) {
    Logger.getInstance(BackendMockStatusBar::class.java).error("Unsupported operation")
  }

  override fun removeWidget(id: String) {
    Logger.getInstance(BackendMockStatusBar::class.java).error("Unsupported operation")
  }

  override fun updateWidget(id: String) {
    Logger.getInstance(BackendMockStatusBar::class.java).error("Unsupported operation")
  }

  override fun getWidget(id: String): StatusBarWidget? = null
  override fun fireNotificationPopup(content: JComponent, backgroundColor: Color?) {}
  /**
   * No child bars exist: creating one yields null, and so does searching for one by component.
   */
  override fun createChild(coroutineScope: CoroutineScope, frame: IdeFrame, currentFileEditorFlow: StateFlow<FileEditor?>): StatusBar? = null
  override fun findChild(c: Component): StatusBar? = null
  override fun startRefreshIndication(tooltipText: @NlsContexts.Tooltip String?) {}
  override fun stopRefreshIndication() {}

  /**
   * Reads give null; writes are rejected with a logged error, the same as setInfo below.
   */
  override var info: @Nls String?
    get() = null
    set(value) = Logger.getInstance(BackendMockStatusBar::class.java).error("Unsupported operation")

  override fun setInfo(s: @Nls String?, requestor: String?) {
    Logger.getInstance(BackendMockStatusBar::class.java).error("Unsupported operation")
  }
}
