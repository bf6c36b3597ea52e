/*
 * Turns a Swing `DslLabel` into a `BeDslLabel` model for the client. It seeds the model from
 * `userText`, then mirrors later document edits into the model's text through a 50 ms debounce
 * that runs on the UI dispatcher. It also forwards hyperlink clicks and copies the default
 * component properties. The document listener exists only while `lifetime` is alive.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.application.UI
import com.intellij.ui.dsl.builder.components.DslLabel
import com.intellij.util.ui.update.DebouncedUpdates
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeDslLabel
import com.jetbrains.ide.model.uiautomation.HyperlinkEventModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.handleHyperLinkClickEvents
import java.net.URL
import javax.swing.JEditorPane
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.event.HyperlinkEvent
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers

class DslLabelConverter : RdConverter<DslLabel> {
  override fun convert(component: DslLabel, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val target = BeDslLabel(false)
    // If `userText` is null, the model text keeps its initial value until the first document edit
    // triggers the debounced update.
    component.userText?.let { target.text.set(it) }

    // Every insert, remove or attribute change queues the task, and a burst inside 50 ms reads
    // `component.text` only once. For example, three quick keystrokes produce a single model
    // update holding the final text.
    addTextChangedListener(component, lifetime, debounce(lifetime) {
      target.text.value = component.text
    })
    component.handleHyperLinkClickEvents(lifetime, target.linkClicked)

    ComponentConverterUtil.initDefaultProperties(target, component)

    return target
  }

  // Coalesces rapid calls and runs only the latest one on the UI dispatcher
  private fun debounce(lifetime: Lifetime, task: () -> Unit): () -> Unit {
    val debouncedTask = DebouncedUpdates.forScope(lifetime.coroutineScope, "DslLabelConverter.debounce", 50.toDuration(DurationUnit.MILLISECONDS))
      .withContext(Dispatchers.UI)
      .runLatest { task() }
    // The returned lambda only queues work, so it is cheap to call from document events; the
    // actual text copy happens later on the UI dispatcher.
    return { debouncedTask.queue(Unit) }
  }

  private fun addTextChangedListener(pane: JEditorPane, lifetime: Lifetime, listener: () -> Unit) {
    // Returning early on a dead lifetime keeps a listener from being attached that nothing would
    // ever remove.
    if (lifetime.isNotAlive) return
    val documentListener = object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = listener()
      override fun removeUpdate(e: DocumentEvent) = listener()
      override fun changedUpdate(e: DocumentEvent) = listener()
    }
    // `bracketIfAlive` pairs the registration with removal on termination, so the listener never
    // outlives the conversion.
    lifetime.bracketIfAlive({
                              pane.document.addDocumentListener(documentListener)
                            }, { pane.document.removeDocumentListener(documentListener) })
  }

  private fun HyperlinkEventModel.fromProtocol(component: JEditorPane): HyperlinkEvent {
    return HyperlinkEvent(component, HyperlinkEvent.EventType.ACTIVATED, this.url?.let { URL(it) }, this.description)
  }
}
