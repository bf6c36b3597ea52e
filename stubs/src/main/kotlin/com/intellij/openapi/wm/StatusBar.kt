// Stand-in for the IDE platform: a project's status bar, with its widgets.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.awt.Color
import java.awt.Component
import javax.swing.JComponent

interface StatusBar {
  val project: Project?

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

  fun findChild(c: Component): StatusBar?

  fun startRefreshIndication(tooltipText: String?)

  fun stopRefreshIndication()

  var info: String?

  fun setInfo(s: String?, requestor: String?)
}
