/*
 * Turns a backend editor into a BeEditorImpl model for a client session. When the conversion
 * settings allow sharing, bind registers a copy kept in step by EditorToEditorSynchronizer;
 * otherwise it registers the editor itself. The model gets the id from BackendEditorHost and is
 * filled with the editor's settings, context menu group and scroll pane customization. In the LUX
 * context, focus and key input are also wired back to the original editor, and everything is
 * scoped to the handler's lifetime.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.ui.ClientProperty
import com.intellij.ui.components.DefaultScrollBarUI
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEditorImpl
import com.jetbrains.ide.model.uiautomation.BeEditorScrollPaneCustomization
import com.jetbrains.rd.ui.bedsl.extensions.bindFocusBothWays
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.editors.EditorToEditorSynchronizer
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil.trackComponentVisibleProperty
import java.awt.Component

internal class EditorImplHandler(
    val trackOptions: TrackOptions,
    val lifetime: Lifetime,
) {
  fun bind(session: ClientAppSession, editor: EditorEx): BeControl {
    // A shareable editor is bound through a synchronized copy instead of the original
    val copy: EditorEx =
        if (trackOptions.conversionSettings.canBeShared) copyEditor(
            session,
            editor,
            lifetime,
        ).also { EditorToEditorSynchronizer(editor, it, lifetime).install() } else editor

    // The id comes from the editor that was bound, which is the copy when sharing is on, so the
    // client model refers to that editor and not the original.
    val editorId = BackendEditorHost.getInstance(session).bindEditor(copy)
    val editorImpl = BeEditorImpl(editorId)
    editorImpl.settings.set(copy.toBeSettings())
    editorImpl.contextMenuGroupId.set(copy.contextMenuGroupId)
    editorImpl.scrollPaneCustomization.set(createBeEditorScrollPaneCustomization(copy))

    copy.component.trackComponentVisibleProperty(trackOptions, editorImpl, lifetime)
    // Focus and keys go to the original editor's content component even when a copy was bound.
    // Each key event the client sends is rebuilt against that component and dispatched into it.
    if (trackOptions.conversionSettings.conversionContext == BeConversionContext.LUX) {
      val contentComponent = editor.contentComponent
      editorImpl.bindFocusBothWays(lifetime, contentComponent)
      editorImpl.transferAllKeyEvents.set(true)
      editorImpl.keyEvent.advise(lifetime) { key ->
        val keyEvent = key.toKeyEvent(contentComponent)
        contentComponent.dispatchEvent(keyEvent)
      }
    }
    return editorImpl
  }

  /**
   * Returns null when the vertical scroll bar has no DefaultScrollBarUI.LEADING client property,
   * so no customization is sent. Otherwise the leading component is converted with the same
   * options and lifetime.
   */
  private fun createBeEditorScrollPaneCustomization(editor: EditorEx): BeEditorScrollPaneCustomization? {
    val leadingComponent =
      ClientProperty.get(editor.scrollPane.verticalScrollBar, DefaultScrollBarUI.LEADING) as Component?
        ?: return null
    return BeEditorScrollPaneCustomization().also {
      it.verticalLeadingComponent.set(leadingComponent.toBeModel(trackOptions, lifetime))
    }
  }
}
