package com.jetbrains.rdserver.ui.popup

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.PopupChooserBuilder
import com.jetbrains.rdserver.ui.popup.settings.BeListPopupContentProvider
import javax.swing.JList
import javax.swing.JTable

/**
 * A chooser for a client: its popup shows the list or table on the client, and the client's click or
 * Enter on an item chooses it.
 */
internal class BackendBePopupChooserBuilder<T : Any?> : PopupChooserBuilder<T> {
  private val session: ClientAppSession

  /**
   * Both constructors keep the session, whose client id createPopup builds under.
   */
  constructor(session: ClientAppSession, list: JList<T>) : super(list) {
    this.session = session
  }

  constructor(session: ClientAppSession, table: JTable) : super(table) {
    this.session = session
  }

  /** The popup that the session's component popup builder makes, with the content of a chooser. */
  override fun createPopup(): JBPopup = ClientId.withClientId(session.clientId) { super.createPopup() }.also { popup ->
    if (popup is BackendBeAbstractPopup) {
      // Only a BackendBeAbstractPopup gets the list's content provider and has its settings
      // adjusted; any other popup is returned as made.
      popup.popupContentProvider = BeListPopupContentProvider<Any>(chooserComponent).also { it.modifySettings(popup.settings) }
    }
  }
}
