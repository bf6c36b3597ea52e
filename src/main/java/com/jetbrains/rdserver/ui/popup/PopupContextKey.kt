package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.util.Key
import com.jetbrains.ide.model.popups.RdPopupWindowContext

/**
 * Keys match by instance, so every reader must use this one, through getPopupContextKey.
 */
private val POPUP_CONTEXT_KEY = Key.create<RdPopupWindowContext>("rdserver.popupWindowContext")

/** The client property under which a component keeps where the client shows the popup menus opened from it. */
fun getPopupContextKey(): Key<RdPopupWindowContext> = POPUP_CONTEXT_KEY
