/*
 * Converts the popup content through the direct-transfer path with a backend layout source, hosted
 * in the owner's window or, without an owner, the visible frame. It falls back to the base
 * conversion when content is null or the transfer yields null. When a preferred focus component is
 * given, it is focused each time the control becomes visible.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.openapi.wm.WindowManager
import com.intellij.ui.ComponentUtil
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.ide.model.LuxLayoutSource
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toDirectTransferModel
import java.awt.Component
import javax.swing.JComponent

class BeLuxPopupContentProvider(
  component: JComponent,
  private val preferableFocusComponent: JComponent?,
) : BePopupContentProvider(component) {
  override fun getBeModel(
    content: JComponent?,
    trackOptions: TrackOptions,
    lifetime: Lifetime,
    owner: Component?
  ): BeControl {
    // A null owner, or one with no window, makes the visible frame the host.
    val window = owner?.let { ComponentUtil.getWindow(it) } ?: WindowManager.getInstance().findVisibleFrame()
    return content
             ?.toDirectTransferModel(trackOptions, lifetime, window, useDialogHost = false, LuxLayoutSource.Backend)
             ?.also {
               if (preferableFocusComponent != null) {
                 // Move focus to the preferred component once the control becomes visible
                 it.visible?.advise(lifetime) { visibility ->
                   if (visibility != ControlVisibility.Visible) return@advise
                   val globalFocusManager = IdeFocusManager.getGlobalInstance()
                   // Waiting for focus to settle keeps pending focus changes from overriding the
                   // request made once the popup shows.
                   globalFocusManager.doWhenFocusSettlesDown {
                     IdeFocusManager.getGlobalInstance().requestFocus(preferableFocusComponent, true)
                   }
                 }
               }
             }
           ?: super.getBeModel(content, trackOptions, lifetime, owner)
  }
}
