package com.jetbrains.rdserver.editors

import com.intellij.codeInsight.daemon.impl.VisibleHighlightingPassFactory
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.rd.util.userData
import com.intellij.openapi.util.ProperTextRange
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.OptProperty

/** What the client tells of its editor: the part of the document it shows. */
class RemoteEditorData {
  val visibleRange: IOptProperty<ProperTextRange> = OptProperty()
}

/**
 * Lazily attaches one RemoteEditorData per editor, and every visible-range change is forwarded to
 * headless highlighting so passes run for the client's viewport.
 */
var Editor.remoteEditorData: RemoteEditorData? by userData { editor ->
  RemoteEditorData().apply {
    // bound to the caret model when it is disposable, otherwise lives forever
    val lifetime = (editor.caretModel as? Disposable)?.defineNestedLifetime() ?: Lifetime.Eternal
    visibleRange.advise(lifetime) {
      VisibleHighlightingPassFactory.setVisibleRangeForHeadlessMode(editor, it)
    }
  }
}

@JvmName("remoteEditorDataOf")
fun Editor.getRemoteEditorData(): RemoteEditorData? = remoteEditorData
