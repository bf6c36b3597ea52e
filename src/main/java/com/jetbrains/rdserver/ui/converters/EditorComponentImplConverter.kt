/*
 * Converts an editor's text component into a client-side editor control by handing the editor to
 * `EditorImplHandler`. `copyEditor` builds a per-client duplicate that shares the source document.
 * It copies a fixed set of settings once and keeps markup, inlays and folding in sync through
 * synchronizers bound to the same lifetime. When that lifetime ends, the duplicate is released and
 * removed again. The remaining functions translate protocol key events and editor settings between
 * the model and AWT/editor state.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.ui.ShowingContainer
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.util.application
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeIdeaEditorSettings
import com.jetbrains.ide.model.uiautomation.BeKeyEvent
import com.jetbrains.ide.model.uiautomation.BeKeyEventType
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component
import java.awt.event.KeyEvent
import javax.swing.ScrollPaneConstants

/**
 * An editor's text component becomes an editor the client shows (see [EditorImplHandler]).
 */
class EditorComponentImplConverter : RdConverter<EditorComponentImpl> {
  override fun convert(component: EditorComponentImpl, trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
    convertEditor(component.editor, trackOptions, lifetime)

  /**
   * Each call creates a fresh `EditorImplHandler` tied to this lifetime and binds it to the
   * session taken from `trackOptions`.
   */
  fun convertEditor(editor: EditorEx, trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
    EditorImplHandler(trackOptions, lifetime).bind(trackOptions.session, editor)
}

/**
 * The copy shares `fromEditor.document`, so text edits appear in both editors. Everything else is
 * copied or synchronized below.
 */
fun copyEditor(session: ClientAppSession, fromEditor: EditorEx, lifetime: Lifetime): EditorEx {

  // The editor is created under the session's client id so that it belongs to that client rather
  // than to the current one.
  val copyEditor = ClientId.withClientId(session.clientId) {
    EditorFactory.getInstance().createEditor(fromEditor.document, fromEditor.project, fromEditor.editorKind) as EditorImpl
  }
  ClientEditorManager.addCopiedEditor(fromEditor, copyEditor)
  // Teardown is moved to the event dispatch thread. The `isDisposed` check skips the release when
  // the editor was already released elsewhere.
  lifetime.onTermination {
    UIUtil.invokeLaterIfNeeded {
      ClientId.withExplicitClientId(session.clientId) {
        if(!copyEditor.isDisposed) {
          EditorFactory.getInstance().releaseEditor(copyEditor)
        }
        // This undoes the `add` at the end of `copyEditor`; a null container is skipped both there
        // and here.
        ShowingContainer.getInstance(fromEditor.project)?.remove(copyEditor.component)
      }
    }
  }
  copyEditor.contextMenuGroupId = fromEditor.contextMenuGroupId
  copyEditor.isViewer = fromEditor.isViewer

  // Settings are copied once and are not tracked afterwards, so later changes on `fromEditor` do
  // not reach the copy.
  copySettings(fromEditor, copyEditor)

  // Each synchronizer attaches listeners in its constructor and lives as long as `lifetime`, so
  // the instances need not be kept.
  EditorMarkupSynchronizer(fromEditor, copyEditor, lifetime)
  EditorInlaySynchronizer(fromEditor, copyEditor, lifetime)
  EditorFoldingSynchronizer(fromEditor, copyEditor, lifetime)

  ShowingContainer.getInstance(fromEditor.project)?.add(copyEditor.component)
  // Listeners are notified only after the copy is fully configured and registered, and they
  // receive the same lifetime.
  application.messageBus.syncPublisher(BackendEditorCopyListener.TOPIC).editorCopyCreated(fromEditor, copyEditor, lifetime)
  return copyEditor
}

fun BeKeyEvent.toKeyEvent(source: Component): KeyEvent {
  // The timestamp is the current time, not when the client produced the event; `type` is mapped
  // through `toInt`.
  return KeyEvent(source, type.toInt(), System.currentTimeMillis(), this.modifiers, keyCode, keyChar, keyLocation)
}

/**
 * Right margin, line cursor width, virtual space and wheel font change are not copied here,
 * although `toBeSettings` reports them.
 */
private fun copySettings(fromEditor: EditorEx, toEditor: EditorEx) {
  val from = fromEditor.settings
  val to = toEditor.settings
  to.additionalColumnsCount = from.additionalColumnsCount
  to.additionalLinesCount = from.additionalLinesCount
  to.isCaretRowShown = from.isCaretRowShown
  to.isFoldingOutlineShown = from.isFoldingOutlineShown
  to.isIndentGuidesShown = from.isIndentGuidesShown
  to.isLineMarkerAreaShown = from.isLineMarkerAreaShown
  to.isLineNumbersShown = from.isLineNumbersShown
  to.isUseSoftWraps = from.isUseSoftWraps
  to.isWhitespacesShown = from.isWhitespacesShown
  to.isShowingSpecialChars = from.isShowingSpecialChars
  to.isRightMarginShown = from.isRightMarginShown
  to.isAdditionalPageAtBottom = from.isAdditionalPageAtBottom
  to.isAllowSingleLogicalLineFolding = from.isAllowSingleLogicalLineFolding

  toEditor.gutterComponentEx.isPaintBackground = fromEditor.gutterComponentEx.isPaintBackground
  toEditor.isOneLineMode = fromEditor.isOneLineMode
}

/**
 * These numbers equal AWT's `KEY_TYPED`, `KEY_PRESSED` and `KEY_RELEASED` event ids.
 */
fun BeKeyEventType.toInt(): Int = when(this) {
  BeKeyEventType.Typed -> 400
  BeKeyEventType.Pressed -> 401
  BeKeyEventType.Released -> 402
}

/**
 * Arguments are positional, so their order must match the `BeIdeaEditorSettings` constructor. A
 * scroll bar counts as enabled for ALWAYS or AS_NEEDED and as disabled for NEVER.
 */
internal fun EditorEx.toBeSettings(): BeIdeaEditorSettings {
  val settings = this.settings
  val beSettings = BeIdeaEditorSettings(
    settings.additionalColumnsCount,
    settings.additionalLinesCount,
    settings.getRightMargin(this.project),
    settings.lineCursorWidth,
    settings.isCaretRowShown,
    settings.isFoldingOutlineShown,
    settings.isIndentGuidesShown,
    settings.isLineMarkerAreaShown,
    settings.isLineNumbersShown,
    settings.isUseSoftWraps,
    settings.isWhitespacesShown,
    gutterComponentEx.isPaintBackground,
    settings.isShowingSpecialChars,
    isOneLineMode,
    settings.isRightMarginShown,
    settings.isVirtualSpace,
    settings.isWheelFontChangeEnabled,
    settings.isAdditionalPageAtBottom,
    scrollPane.horizontalScrollBarPolicy == ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS ||
    scrollPane.horizontalScrollBarPolicy == ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED,
    scrollPane.verticalScrollBarPolicy == ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS ||
    scrollPane.verticalScrollBarPolicy == ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
  )
  return beSettings
}
