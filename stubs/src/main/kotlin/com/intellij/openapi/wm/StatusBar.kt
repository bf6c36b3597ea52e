// Stand-in for the IDE platform: a project's status bar, with its widgets.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import java.awt.Color
import java.awt.Component
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

interface StatusBar {
  val project: Project?

  /** The file editor that the bar's widgets show, as it changes. */
  val currentEditor: StateFlow<FileEditor?>

  fun getComponent(): JComponent?

  @Deprecated("Use StatusBarWidgetFactory")
  fun addWidget(widget: StatusBarWidget)

  @Deprecated("Use StatusBarWidgetFactory")
  fun addWidget(widget: StatusBarWidget, anchor: String)

  fun addWidget(widget: StatusBarWidget, parentDisposable: Disposable)

  fun addWidget(widget: StatusBarWidget, anchor: String, parentDisposable: Disposable)

  fun removeWidget(id: String)

  fun updateWidget(id: String)

  fun getWidget(id: String): StatusBarWidget?

  fun fireNotificationPopup(content: JComponent, backgroundColor: Color?)

  fun createChild(coroutineScope: CoroutineScope, frame: IdeFrame, currentFileEditorFlow: StateFlow<FileEditor?>): StatusBar?

  fun findChild(c: Component): StatusBar?

  fun startRefreshIndication(tooltipText: String?)

  fun stopRefreshIndication()

  var info: String?

  fun setInfo(s: String?, requestor: String?)
}
