/*
 * Checks that Swing input controls converted into client models (check box, text field, combo box,
 * table) keep their values in step between host and client. Each test converts its components on
 * the event thread with TrackOptions for the shared test session, under a LifetimeDefinition it
 * terminates at the end. It then changes values through `client { }` or `edt { }` and reads both
 * sides back. An empty `edt {}` is run before asserting wherever a change has to pass through
 * queued events.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeCheckbox
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.ide.model.FontStyle
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.ui.converters.Converting.client
import com.jetbrains.rdserver.ui.converters.Converting.edt
import com.jetbrains.rdserver.ui.converters.Converting.session
import java.awt.Color
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.table.DefaultTableModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class InputControlsTest {
  @Test
  fun `a check box and a text field take the client's changes and the host's`() {
    // clicks counts the box's action events, so the test can tell that the client's change to the
    // model fires exactly one click on the host box, not none and not two.
    val box = JCheckBox("Enabled")
    val field = JTextField("hello")
    var clicks = 0
    box.addActionListener { clicks++ }
    // One lifetime covers both conversions, and terminating it near the end is what makes the last
    // host edit go unseen.
    val lifetime = LifetimeDefinition()
    // Both conversions run in one event-thread task and come back as a pair; each cast throws if a
    // converter returns another model type.
    val (check, text) = edt {
      JCheckBoxConverter().convert(box, TrackOptions(session), lifetime) as BeCheckbox to
        JTextFieldConverter().convert(field, TrackOptions(session), lifetime) as BeTextBox
    }
    // The models start from the components' values at conversion time: the unchecked box gives
    // false and the field gives its first text.
    assertEquals(false, check.property.value)
    assertEquals("hello", text.text.value)

    // Both client edits are expected on the host components right after this call, with no extra
    // edt turn before the asserts.
    client { check.property.set(true); text.text.set("world") }
    assertEquals(true, box.isSelected)
    assertEquals(1, clicks, "the client's click is replayed as a click of the box")
    assertEquals("world", field.text)

    // One host task changes text, enabled state, tooltip and visibility; the field made invisible
    // is expected as ControlVisibility.Hidden, read through valueOrNull.
    edt { box.isSelected = false; field.text = "host"; field.isEnabled = false; field.toolTipText = "tip"; field.isVisible = false }
    edt {} // the component events of that are queued
    assertEquals(false, check.property.value)
    assertEquals("host", text.text.value)
    assertFalse(text.enabled.value)
    assertEquals("tip", text.tooltip.value)
    assertEquals(ControlVisibility.Hidden, text.visible.valueOrNull)

    lifetime.terminate()
    edt { field.text = "after" }
    assertEquals("host", text.text.value, "nothing follows the field once the conversion's lifetime is over")
  }

  @Test
  fun `tracking can be turned off each way, a read-only conversion ignores the client`() {
    val readOnlyField = JTextField("kept")
    val untrackedField = JTextField("a")
    val lifetime = LifetimeDefinition()
    val (readOnly, untracked) = edt {
      // enabled = false makes the first conversion ignore client edits, so "kept" stays.
      // componentChangeTrack = false on the second still lets the client's "b" through but stops
      // host edits, so the model stays "b" after the field becomes "c".
      JTextFieldConverter().convert(readOnlyField, TrackOptions(productUiSession = session, enabled = false), lifetime) as BeTextBox to
        JTextFieldConverter().convert(untrackedField, TrackOptions(session, componentChangeTrack = false), lifetime) as BeTextBox
    }
    client { readOnly.text.set("changed"); untracked.text.set("b") }
    assertEquals("kept", readOnlyField.text)
    assertEquals("b", untrackedField.text)
    edt { untrackedField.text = "c" }
    assertEquals("b", untracked.text.value)
    lifetime.terminate()
  }

  @Test
  fun `a label's mnemonic is underlined and only a colour of its own is sent`() {
    // displayedMnemonicIndex 1 marks the "a" of "Save", so the label is split into the three parts
    // "S", "a" and "ve", and only the middle one is underlined.
    val box = JCheckBox("Save").apply { displayedMnemonicIndex = 1 }
    // Only this box gets an explicit foreground, so its single text part carries Color.RED's rgb
    // as argb, while the other box's parts have no colour.
    val red = JCheckBox("Red").apply { foreground = Color.RED }
    val lifetime = LifetimeDefinition()
    val (plain, colored) = edt {
      // The !! fails the test if a converted box has no label text.
      listOf(box, red).map { (JCheckBoxConverter().convert(it, TrackOptions(session), lifetime) as BeCheckbox).text.text.valueOrNull!!.parts }
    }
    assertEquals(listOf("S" to FontStyle.Regular, "a" to FontStyle.Underline, "ve" to FontStyle.Regular), plain.map { it.text to it.fontStyle })
    assertNull(plain[0].fgColor, "the look and feel's own colour is left to the client")
    assertEquals(Color.RED.rgb, colored.single().fgColor?.argb)
    lifetime.terminate()
  }

  @Test
  fun `a combo box's choice goes both ways`() {
    val combo = JComboBox(arrayOf("red", "green", "blue"))
    val lifetime = LifetimeDefinition()
    // toBeModel picks the conversion from the component; for this JComboBox the result is expected
    // to be a BeComboBox with all three items and the first one selected.
    val model = edt { combo.toBeModel(TrackOptions(session), lifetime) } as BeComboBox
    assertEquals(3, model.values.size)
    assertEquals(0, model.selectedIndex.value)
    // The client's choice of index 2 becomes "blue" on the host only after a further edt turn; the
    // host's choice of index 1 reaches the model the same way.
    client { model.selectedIndex.set(2) }
    edt {}
    assertEquals("blue", combo.selectedItem)
    edt { combo.selectedIndex = 1 }
    edt {}
    assertEquals(1, model.selectedIndex.value)
    lifetime.terminate()
  }

  @Test
  fun `an editable table's cells show their own values, and a client's edit changes the host's table once`() {
    val data = DefaultTableModel(arrayOf(arrayOf<Any>("a", "b")), arrayOf<Any>("x", "y"))
    var changes = 0
    // changes counts every TableModelEvent, so the later check of 1 shows that the client's edit
    // writes to the host model exactly once.
    data.addTableModelListener { changes++ }
    val lifetime = LifetimeDefinition()
    val grid = edt { JTable(data).toBeModel(TrackOptions(session), lifetime) } as BeTreeGrid
    // Walks the single row's columns to the one text box in each cell; single() throws unless
    // there is exactly one row and one box per cell. It is rebuilt on each call, so it reads the
    // models as they are after updates.
    fun boxes() = grid.fakeRoot.children.single().columnElements.map { it.descendants().filterIsInstance<BeTextBox>().single() }
    assertEquals(listOf("a", "b"), boxes().map { it.text.value })

    // Editing column 0 from "a" to "c" must change cell (0, 0) of the host model and come back
    // into the client's box, leaving "b" as it was.
    client { boxes()[0].text.set("c") }
    edt {}
    assertEquals(listOf("c", "b"), listOf(data.getValueAt(0, 0), data.getValueAt(0, 1)))
    assertEquals(1, changes)
    assertEquals(listOf("c", "b"), boxes().map { it.text.value })
    lifetime.terminate()
  }

  @Test
  fun `a client's edit of a table line lands on that line's row after the host inserts or removes a row above it`() {
    val data = DefaultTableModel(arrayOf(arrayOf<Any>("quill"), arrayOf<Any>("ink")), arrayOf<Any>("x"))
    val lifetime = LifetimeDefinition()
    val grid = edt { JTable(data).toBeModel(TrackOptions(session), lifetime) } as BeTreeGrid
    // Finds a line by its current text, not by index, so it finds the same line wherever inserts
    // and removals have moved it; single throws unless exactly one line has that text.
    fun line(text: String) = grid.fakeRoot.children.map { it.columnElements.single().descendants().filterIsInstance<BeTextBox>().single() }.single { it.text.value == text }
    fun rows() = (0 until data.rowCount).map { data.getValueAt(it, 0) }

    // Inserting "pen" at row 0 moves "quill" from row 0 to row 1, so the client's edit must land
    // on row 1, giving pen, nib, ink.
    edt { data.insertRow(0, arrayOf<Any>("pen")) }
    client { line("quill").text.set("nib") }
    edt {}
    assertEquals(listOf("pen", "nib", "ink"), rows())

    // Removing row 0 moves "ink" from row 2 to row 1, so its edit must land there, giving nib,
    // paper.
    edt { data.removeRow(0) }
    client { line("ink").text.set("paper") }
    edt {}
    assertEquals(listOf("nib", "paper"), rows())
    lifetime.terminate()
  }
}
