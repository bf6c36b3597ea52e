package com.jetbrains.rdserver.ui.popup

import java.awt.Window

/**
 * The host's window of a popup that the controller shows: owned by the window of the popup's owner,
 * and disposed when the client closes the popup.
 */
internal class BackendPopupWindow(owner: Window?) : Window(owner)
