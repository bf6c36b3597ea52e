/*
 * Converts a Swing JEditorPane into a BeHtmlViewer. The viewer starts with the pane's current
 * text, and later document changes go through a 50 ms debouncer that pushes the text on the UI
 * dispatcher. Link clicks are forwarded to the model, the HTML kit's style rules are sent as
 * strings, and an explicit JBColor background is applied. The listeners last only as long as the
 * given lifetime.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.application.UI
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.JBColor
import com.intellij.util.ui.update.DebouncedUpdates
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeHtmlViewer
import com.jetbrains.rd.ui.bedsl.dsl.withColor
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.ui.converters.utils.handleHyperLinkClickEvents
import javax.swing.JEditorPane
import javax.swing.event.DocumentEvent
import javax.swing.text.html.HTMLEditorKit
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers

class EditorPaneConverter : RdConverter<JEditorPane> {
  override fun convert(component: JEditorPane, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val model = BeHtmlViewer(isContentOverridable = false)

    model.text.value = component.text

    // Reads the pane text when it runs, not when the change happened, so a debounced run sends the
    // newest text.
    val textChangeHandler = {
      model.text.value = component.text
    }

    val debouncedUpdates = debounce(lifetime) { textChangeHandler() }
    component.addTextChangedListener(lifetime, debouncedUpdates)

    component.handleHyperLinkClickEvents(lifetime, model.linkClicked)

    val kit = component.editorKit
    if (kit is HTMLEditorKit) {
      val styles = kit.styleSheet
      if (styles != null) {
        val names = styles.styleNames
        val list = mutableListOf<String>()
        // Each style name yields one entry holding that style's toString form. A kit without a
        // style sheet leaves cssRules unset.
        while (names.hasMoreElements()) {
          val s = names.nextElement() as String
          val rule = styles.getStyle(s)
          list += rule.toString()
        }
        model.cssRules.set(list)
      }
    }

    var result: BeControl = model
    // Only a background that was set explicitly and is a JBColor is passed on. Any other
    // background leaves the control unwrapped.
    if (component.isBackgroundSet && component.background is JBColor) {
      result = result.withColor(component.background)
    }

    return result
  }

  // Coalesces bursts of calls into one run of the task on the UI dispatcher
  private fun debounce(lifetime: Lifetime, task: () -> Unit): () -> Unit {
    val queue = DebouncedUpdates.forScope<Unit>(
      lifetime.coroutineScope,
      "EditorPaneConverter.debounce",
      50.toDuration(DurationUnit.MILLISECONDS),
    )
      .withContext(Dispatchers.UI)
      .runLatest { task() }
    // Because runLatest acts on the newest request, the queued value carries no data, and the task
    // rereads its state when it runs. The queue ends with the lifetime's coroutine scope.
    return { queue.queue(Unit) }
  }

  private fun JEditorPane.addTextChangedListener(lifetime: Lifetime, listener: () -> Unit) {
    if (lifetime.isNotAlive) return

    val documentListener = object : DocumentAdapter() {
      override fun textChanged(e: DocumentEvent) {
        listener()
      }
    }
    // The listener goes on the document the pane holds at this moment and is removed when the
    // lifetime ends. The early return above skips setup when the lifetime has already terminated.
    lifetime.bracketIfAlive(
      { document.addDocumentListener(documentListener) },
      { document.removeDocumentListener(documentListener) },
    )
  }
}
