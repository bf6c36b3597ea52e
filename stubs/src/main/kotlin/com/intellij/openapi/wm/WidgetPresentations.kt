// Stand-in for the IDE platform: reactive status bar widget presentations and their factories.
package com.intellij.openapi.wm

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import java.awt.event.MouseEvent
import javax.swing.Icon

interface WidgetPresentation {
  suspend fun getTooltipText(): String? = null

  suspend fun getShortcutText(): String? = null

  fun getClickConsumer(): ((MouseEvent) -> Unit)? = null
}

interface TextWidgetPresentation : WidgetPresentation {
  fun text(): Flow<String?>
}

interface IconWidgetPresentation : WidgetPresentation {
  fun icon(): Flow<Icon?>
}

interface WidgetPresentationDataContext {
  val project: Project

  /** The file editor that the widgets show, as it changes. */
  val currentFileEditor: StateFlow<FileEditor?>
}

interface WidgetPresentationFactory {
  fun createPresentation(context: WidgetPresentationDataContext, scope: CoroutineScope): WidgetPresentation
}
