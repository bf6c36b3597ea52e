/*
 * Replays hyperlink clicks from a protocol signal as ACTIVATED Swing hyperlink events on the
 * editor pane, so the pane's own hyperlink listeners handle them.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.jetbrains.ide.model.uiautomation.HyperlinkEventModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISignal
import java.net.URL
import javax.swing.JEditorPane
import javax.swing.event.HyperlinkEvent

fun JEditorPane.handleHyperLinkClickEvents(lifetime: Lifetime, linkClicked: ISignal<HyperlinkEventModel>) {
  linkClicked.advise(lifetime) {
    fireHyperlinkUpdate(it.fromProtocol(this))
  }
}

private fun HyperlinkEventModel.fromProtocol(component: JEditorPane): HyperlinkEvent {
  // A null url stays null; any other string goes to the URL constructor, and a malformed one
  // throws out of the signal handler.
  val url = this.url?.let { URL(it) }
  return HyperlinkEvent(component, HyperlinkEvent.EventType.ACTIVATED, url, description)
}
