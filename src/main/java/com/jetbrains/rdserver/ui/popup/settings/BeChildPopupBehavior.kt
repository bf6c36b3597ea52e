package com.jetbrains.rdserver.ui.popup.settings

/** When the client opens the child popup (submenu) of an item of a list popup. */
enum class BeChildPopupBehavior {
  /**
   * ShowOnButtonClick waits for a click on the item; ShowOnSelection opens on selection.
   */
  ShowOnButtonClick, ShowOnSelection
}
