/*
 * Converts Swing components into Be controls with toBeModel on the EDT, using TrackOptions for the
 * test session and a LifetimeDefinition that each test terminates at the end. The results are
 * checked by walking the control's descendants and filtering them by type. Both directions are
 * then driven. Client blocks fire model signals or set model properties, and the test checks the
 * Swing side. Edt blocks change Swing state, and the test checks that the model follows. An empty
 * edt {} sits between some changes and their checks, so that EDT work queued by the change runs
 * first.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.fields.ExtendableTextComponent
import com.intellij.ui.components.fields.ExtendableTextField
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeGridLayoutPanel
import com.jetbrains.ide.model.uiautomation.BeIdeToolbar
import com.jetbrains.rd.ide.model.GroupModel
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil
import com.jetbrains.ide.model.uiautomation.BeCheckbox
import com.jetbrains.ide.model.uiautomation.BeIcon
import com.jetbrains.ide.model.uiautomation.BeHtmlViewer
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.HyperlinkEventModel
import com.jetbrains.ide.model.uiautomation.BeSpacer
import com.jetbrains.ide.model.uiautomation.BeTabbedControl
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.ui.bedsl.dsl.getText
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.ui.converters.Converting.client
import com.jetbrains.rdserver.ui.converters.Converting.edt
import com.jetbrains.rdserver.ui.converters.Converting.session
import java.awt.GridLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.DefaultListModel
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JLayer
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTabbedPane
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.table.DefaultTableModel
import java.awt.image.BufferedImage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ComponentTreeTest {
  /**
   * Filters descendants by type and keeps their order, so first() and single() below depend on
   * which controls the tree contains.
   */
  private inline fun <reified T> com.jetbrains.ide.model.uiautomation.BeControl.all(): List<T> = descendants().filterIsInstance<T>().toList()

  @Test
  fun `a panel's children go by their own class's converter, else the nearest supertype's, else the Component one, and follow both ways`() {
    val label = JLabel("Name")
    var clicks = 0
    // Counts action listener calls, so a click fired on the client can be checked on the host.
    val button = JButton("Go").apply { addActionListener { clicks++ } }
    // The extension gives the field one icon with a tooltip, which the ExtendableTextField
    // converter should turn into one right-side action.
    val extendable = ExtendableTextField("x").apply {
      addExtension(object : ExtendableTextComponent.Extension {
        override fun getIcon(hovered: Boolean) = ImageIcon(BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB))
        override fun getTooltip() = "Browse"
      })
    }
    val tabs = JTabbedPane().apply { addTab("One", JLabel("1")); addTab("Two", JTextField("2")) }
    // The anonymous JComponent subclass has no converter of its own, so it falls through to the
    // Component converter.
    val panel = JPanel().apply { add(label); add(button); add(extendable); add(object : JComponent() {}); add(tabs) }
    val lifetime = LifetimeDefinition()
    val model = edt { panel.toBeModel(TrackOptions(session), lifetime) }

    // The first label in descendant order is the panel's own label, which comes before the tab
    // contents.
    assertEquals("Name", model.all<BeLabel>().first().getText())
    val beButton = model.all<BeButton>().single { it.content.getText() == "Go" }
    // Only one text box has right-side actions, and one extension yields one action.
    assertEquals(1, model.all<BeTextBox>().single { it.rightActions.valueOrNull.orEmpty().isNotEmpty() }.rightActions.valueOrNull!!.size,
                 "the extendable field's own converter, not the text field's, gives its icons")
    // The unknown component shows up as an icon whose help tooltip title names JComponent.
    assertTrue(model.all<BeIcon>().any { it.helpTooltip.valueOrNull?.title?.contains("JComponent") == true },
               "a component no converter knows is an error icon, from the Component converter")
    val beTabs = model.all<BeTabbedControl>().single()
    // Each tab's name is converted to a BeLabel holding the title given to addTab.
    assertEquals(listOf("One", "Two"), beTabs.tabs.map { (it.tabName as BeLabel).getText() })

    client { beButton.action.click.fire(Unit) }
    assertEquals(1, clicks)
    // Setting the selected index on the client selects the same tab in the Swing pane.
    client { beTabs.selectedIndex.set(1) }
    assertEquals(1, tabs.selectedIndex)
    edt { label.text = "Surname" }
    assertEquals("Surname", model.all<BeLabel>().first().getText())
    // A child added after conversion must reach the model through revalidation; the empty edt
    // block that follows lets that work run before the count is checked.
    edt { panel.add(JCheckBox("More")); panel.revalidate() }
    edt {}
    assertEquals(1, model.all<BeCheckbox>().size, "a child added on the host reaches the client")
    lifetime.terminate()
  }

  @Test
  fun `a grid layout's components fill its rows one cell each`() {
    // GridLayout(0, 2) has two columns and as many rows as needed, so the five labels a to e fill
    // cells in row order: a (0,0), b (1,0), c (0,1), d (1,1), e (0,2).
    val panel = JPanel(GridLayout(0, 2)).apply { "abcde".forEach { add(JLabel("$it")) } }
    val lifetime = LifetimeDefinition()
    val grid = edt { panel.toBeModel(TrackOptions(session), lifetime) }.all<BeGridLayoutPanel>().single()
    // The y constraint is the row, so each pair of labels shares one row.
    assertEquals(listOf("a" to 0, "b" to 0, "c" to 1, "d" to 1, "e" to 2), grid.items.value.map { it.control.all<BeLabel>().single().getText() to it.constraints.y })
    // The x constraint alternates between the two columns.
    assertEquals(listOf(0, 1, 0, 1, 0), grid.items.value.map { it.constraints.x })
    lifetime.terminate()
  }

  @Test
  fun `lists and tables become tree grids whose rows, selection and double clicks go both ways`() {
    val items = DefaultListModel<String>().apply { addElement("a"); addElement("b") }
    val list = JList(items)
    // the look and feel's own mouse handler asks the toolkit for the keyboard, which a headless test has not
    list.mouseListeners.filter { it.javaClass.name.startsWith("javax.swing.plaf") }.forEach(list::removeMouseListener)
    var doubleClicks = 0
    list.addMouseListener(object : MouseAdapter() {
      // Only the second click of a double click is counted.
      override fun mouseClicked(e: MouseEvent) { if (e.clickCount == 2) doubleClicks++ }
    })
    val table = JTable(object : DefaultTableModel(arrayOf(arrayOf<Any>("r1", 1), arrayOf<Any>("r2", 2)), arrayOf<Any>("name", "n")) {
      // Every cell is made non-editable.
      override fun isCellEditable(row: Int, column: Int) = false
    })
    val lifetime = LifetimeDefinition()
    val (grid, tableGrid) = edt {
      // Both conversions are cast to BeTreeGrid, so a different control type fails the test here.
      list.toBeModel(TrackOptions(session), lifetime) as BeTreeGrid to table.toBeModel(TrackOptions(session), lifetime) as BeTreeGrid
    }
    // Reads the first column of each row, either a label's text or a text box's text; any other
    // control is returned as is, so an unexpected control shows up in the failure message.
    fun rows(g: BeTreeGrid) = g.fakeRoot.children.map { line ->
      when (val cell = line.columnElements.first()) { is BeLabel -> cell.getText(); is BeTextBox -> cell.text.value; else -> cell }
    }
    assertEquals(listOf("a", "b"), rows(grid))
    assertEquals(listOf("r1", "r2"), rows(tableGrid))

    // Selecting row 1 on the client selects index 1 in the list.
    client { (grid.fakeRoot.children[1] as BeTreeGridLine).isSelected.set(true) }
    assertEquals(1, list.selectedIndex)
    client { (tableGrid.fakeRoot.children[1] as BeTreeGridLine).isSelected.set(true) }
    assertEquals(1, table.selectedRow)
    // A selection made on the host marks row 0 selected and clears row 1 in the model.
    edt { list.selectedIndex = 0 }
    assertEquals(listOf(true, false), grid.fakeRoot.children.map { it.isSelected.value })
    // The row's signal stands for the client's Enter or double click; it reaches the list as a
    // mouse click with a click count of 2.
    client { grid.fakeRoot.children[0].signal.fire(Unit) }
    edt {}
    assertEquals(1, doubleClicks, "the client's Enter or double click is a double click on the list")
    // An element added to the list model appears as a new row.
    edt { items.addElement("c") }
    assertEquals(listOf("a", "b", "c"), rows(grid))
    lifetime.terminate()
  }

  @Test
  fun `a toolbar is found by its interface before its panel class, and points the client to its target component`() {
    val group = DefaultActionGroup(object : AnAction("Run") { override fun actionPerformed(e: AnActionEvent) {} })
    val target = JTextField("target")
    // The toolbar's place is "TestToolbar", and its target is the text field that is converted
    // alongside it in the same panel.
    val toolbar = ActionToolbarImpl("TestToolbar", group, true).apply { targetComponent = target }
    val panel = JPanel().apply { add(toolbar); add(target) }
    val lifetime = LifetimeDefinition()
    val model = edt { panel.toBeModel(TrackOptions(session), lifetime) }
    // Exactly one BeIdeToolbar means the toolbar went by its toolbar converter and not by a plain
    // panel one.
    val beToolbar = model.all<BeIdeToolbar>().single()
    assertEquals("TestToolbar", beToolbar.place.value)
    assertInstanceOf(GroupModel::class.java, beToolbar.group.action)
    // The target id is filled in once the target component has been converted too.
    val targetId = beToolbar.target.valueOrNull
    assertTrue(!targetId.isNullOrEmpty(), "the target's id is set once the target is converted")
    // The id the toolbar points to is the control or data id of the converted text field.
    assertEquals(targetId, model.all<BeTextBox>().single().let { with(ComponentConverterUtil) { it.getControlOrDataId() } })
    lifetime.terminate()
  }

  @Test
  fun `a layer whose view is replaced shows the new view, and the old one is no longer followed`() {
    val old = JLabel("old")
    val layer = JLayer<JComponent>(old)
    val lifetime = LifetimeDefinition()
    val model = edt { layer.toBeModel(TrackOptions(session), lifetime) }
    // Keeps the model made for the original view, to check later that it is no longer updated.
    val oldLabel = model.all<BeLabel>().single()
    // Replacing the layer's view on the host should swap the converted child.
    edt { layer.view = JLabel("new") }
    assertEquals(listOf("new"), model.all<BeLabel>().map { it.getText() })
    edt { old.text = "changed" }
    // Once replaced, the old label's later text changes no longer reach its model.
    assertEquals("old", oldLabel.getText())
    lifetime.terminate()
  }

  @Test
  fun `a component whose conversion fails is an error icon, a skipped one a spacer, and one with a model of its own keeps it`() {
    val own = BeLabel(false)
    // The BE_CONTROLS_SKIP client property makes the converter emit a spacer instead of a label.
    val skipped = JLabel("skip").apply { putClientProperty("BE_CONTROLS_SKIP", true) }
    // A control stored under BE_CONTROL_MODEL is returned instead of converting the label.
    val preset = JLabel("preset").apply { putClientProperty("BE_CONTROL_MODEL", own) }
    val lifetime = LifetimeDefinition()
    val (failed, spacer, kept) = edt {
      // A JLayer created without a view cannot be converted, so it becomes an error icon.
      listOf(JLayer<JComponent>(), skipped, preset).map { it.toBeModel(TrackOptions(session), lifetime) }
    }
    assertTrue((failed as BeIcon).helpTooltip.valueOrNull!!.title.contains("JLayer"), "a layer without a view can't be converted")
    assertInstanceOf(BeSpacer::class.java, spacer)
    // The preset model is the very instance handed back, not a copy.
    assertSame(own, kept)
    lifetime.terminate()
  }

  @Test
  fun `a link's click on the client runs its action, an HTML text's link click comes back as a hyperlink event, and its text follows the host`() {
    var clicked = 0
    val link = ActionLink("Open") { clicked++ }
    val events = mutableListOf<String>()
    // The pane holds one link, and each hyperlink event is recorded as its type, URL and
    // description.
    val pane = JEditorPane("text/html", "<a href='https://example.org/a'>a</a>").apply {
      addHyperlinkListener { events.add("${it.eventType} ${it.url} ${it.description}") }
    }
    val lifetime = LifetimeDefinition()
    val (beLink, html) = edt { link.toBeModel(TrackOptions(session), lifetime) as BeLink to pane.toBeModel(TrackOptions(session), lifetime) as BeHtmlViewer }
    // The link's text reaches the client as the label text given to ActionLink.
    assertEquals("Open", beLink.text)
    client { beLink.action.click.fire(Unit) }
    assertEquals(1, clicked)

    // A link click on the client reaches the pane's listeners as an ACTIVATED event carrying the
    // URL and description sent.
    client { html.linkClicked.fire(HyperlinkEventModel("https://example.org/a", "a")) }
    assertEquals(listOf("ACTIVATED https://example.org/a a"), events)
    edt { pane.text = "<b>changed</b>" }
    // The new HTML reaches the client asynchronously, so it is awaited rather than asserted at
    // once.
    TestHost.waitFor("the new text on the client") { html.text.value.takeIf { it.contains("changed") } }
    lifetime.terminate()
  }
}
