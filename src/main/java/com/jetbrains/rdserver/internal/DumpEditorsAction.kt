/*
 * Internal action that collects remote-editor diagnostics for the current project and writes them
 * to a dump file named "DumpEditors".
 */
package com.jetbrains.rdserver.internal

import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.rd.platform.internal.DumpAction
import com.jetbrains.rdserver.diagnostics.RemoteEditorsTroubleInfoCollector

class DumpEditorsAction : DumpAction() {

    override fun actionPerformed(e: AnActionEvent) {
        // Without a project in the event context, nothing is collected or written.
        val project = e.project ?: return
        val info = RemoteEditorsTroubleInfoCollector.collect(project)
        dumpToFile(project, "DumpEditors") { writer ->
            writer.write(info)
        }
    }
}
