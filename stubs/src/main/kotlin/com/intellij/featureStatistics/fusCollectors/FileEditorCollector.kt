// Stand-in for the IDE platform: usage events of file editors; this host sends no usage statistics, so logging one does nothing.
package com.intellij.featureStatistics.fusCollectors

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object FileEditorCollector {
  fun logAlternativeFileEditorSelected(project: Project, file: VirtualFile, editor: FileEditor) {}
}
