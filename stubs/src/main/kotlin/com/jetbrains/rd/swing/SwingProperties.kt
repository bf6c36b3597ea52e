// Stand-in for the protocol library's Swing integration: properties of Swing components as reactive properties.
package com.jetbrains.rd.swing

import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import java.awt.Component
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent

/** The component's text, updated as its document changes. */
fun JTextComponent.textProperty(): IPropertyView<String> {
  val property = Property(text)
  val listener = object : DocumentListener {
    override fun insertUpdate(e: DocumentEvent) = property.set(text)
    override fun removeUpdate(e: DocumentEvent) = property.set(text)
    override fun changedUpdate(e: DocumentEvent) = property.set(text)
  }
  document.addDocumentListener(listener)
  addPropertyChangeListener("document") { event ->
    (event.oldValue as? javax.swing.text.Document)?.removeDocumentListener(listener)
    document.addDocumentListener(listener)
    property.set(text)
  }
  return property
}

/** Whether the component is visible, updated as it is shown and hidden. */
fun Component.visibleProperty(): IPropertyView<Boolean> {
  val property = Property(isVisible)
  addComponentListener(object : ComponentAdapter() {
    override fun componentShown(e: ComponentEvent) = property.set(true)
    override fun componentHidden(e: ComponentEvent) = property.set(false)
  })
  return property
}
