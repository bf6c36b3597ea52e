/*
 * A popup whose beforeShow returns false and whose showImpl does nothing, so it never appears.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.ui.popup.PopupShowOptionsBuilder
import com.intellij.ui.popup.AbstractPopup

internal class BackendFakeAbstractPopup : AbstractPopup() {
    override fun beforeShow(): Boolean = false
    override fun showImpl(showOptions: PopupShowOptionsBuilder) {}
}
