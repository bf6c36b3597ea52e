package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.EditorComposite
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<FileEditorWithProvider?>.emitSelectedEditorWithProvider(editorComposite: EditorComposite?) {
    // Without a composite or its selected editor flow, a single null is emitted
    val combinedFlow = editorComposite?.selectedEditorWithProvider ?: flowOf(null)

    // Later selections are forwarded too, so this suspends for as long as the composite's flow
    // runs.
    emitAll(combinedFlow)
}
