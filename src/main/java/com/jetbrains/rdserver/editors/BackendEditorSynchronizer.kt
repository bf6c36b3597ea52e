package com.jetbrains.rdserver.editors

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.state.ObjectStateProperty
import com.intellij.openapi.editor.state.TransferableObjectStateProperty
import com.intellij.openapi.editor.state.TransferableProperty
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdEditorChange
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rd.ide.model.RdFeatureItem
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rd.ide.model.RdPatchEditorVersion
import com.jetbrains.rd.ide.model.ScrollKind
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.ide.requests.updatingChange

private val logger = Logger.getInstance(BackendEditorSynchronizer::class.java)

/**
 * Object state properties are sent only when overridden or marked alwaysTransfer. Every other
 * property is always sent.
 */
private fun TransferableProperty<*>.shouldSyncToFrontend(): Boolean = when (this) {
  is ObjectStateProperty<*> -> isValueOverridden || (this is TransferableObjectStateProperty<*> && alwaysTransfer)
  else -> true
}

private fun sendChange(engine: PatchEngine, change: RdEditorChange, changeReason: ChangeReason, oldVersion: RdEditorVersion, newVersion: RdEditorVersion, documentVersion: RdDocumentVersion, uniqueId: String) {
  // use closes the accumulating session even if a push throws.
  engine.openAccumulatingSession(true, "Send editor change", changeReason, null).use { changeAccumulatingSessionToken ->
    with (changeAccumulatingSessionToken.session.changeScope) {
      val editorId = change.editorId
      // The change applies only against the old editor version and the given document version. The
      // new editor version is pushed only when the change advances it.
      pushExpected(RdPatchEditorVersion(oldVersion, editorId))
      if (change.updatingChange(oldVersion, newVersion)) {
        pushUpdated(RdPatchEditorVersion(newVersion, editorId))
      }
      pushExpected(RdPatchDocumentVersion(documentVersion, uniqueId, change.editorId.documentId))

      // Feature items go through pushFeature; every other change goes through pushChange.
      when (change) {
        is RdFeatureItem -> pushFeature(change)
        else -> pushChange(change)
      }
    }
  }
}

/**
 * This when has no else branch, so a new ScrollType constant fails compilation until it is mapped.
 */
private fun ScrollType.toScrollKind(): ScrollKind = when (this) {
  ScrollType.RELATIVE -> ScrollKind.Relative
  ScrollType.CENTER -> ScrollKind.Center
  ScrollType.MAKE_VISIBLE -> ScrollKind.Smart
  ScrollType.CENTER_UP -> ScrollKind.UpperHalf
  ScrollType.CENTER_DOWN -> ScrollKind.LowerHalf
}
