// Stand-in for the IDE platform: the action manager, filled from the <actions> of plugin.xml and by registerAction; other ids go to the action providers.
package com.intellij.openapi.actionSystem.impl

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.components.Service
import com.intellij.serviceContainer.PluginXml
import com.jetbrains.rd.actions.providedAction
import kotlinx.coroutines.CoroutineScope
import org.w3c.dom.Element
import java.util.function.Supplier
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPopupMenu

@Service
open class ActionManagerImpl(@Suppress("unused") private val coroutineScope: CoroutineScope) : ActionManagerEx() {
  private val actions = LinkedHashMap<String, AnAction>()
  private val ids = HashMap<AnAction, String>()
  private val parentGroups = HashMap<String, MutableList<String>>()

  init {
    for (element in PluginXml.getInstance().actions) registerElement(element, null)
  }

  private fun registerElement(element: Element, parent: DefaultActionGroup?) {
    when (element.tagName) {
      "action", "group" -> {
        val id = element.getAttribute("id")
        val className = element.getAttribute("class")
        val action = when {
          className.isNotEmpty() -> PluginXml.instantiate(className) as AnAction
          element.tagName == "group" -> DefaultActionGroup()
          else -> return
        }
        // Text and description come only from these attributes, whereas the platform also looks
        // them up by action id in the plugin's resource bundle.
        if (element.hasAttribute("text")) action.templatePresentation.text = element.getAttribute("text")
        if (element.hasAttribute("description")) action.templatePresentation.description = element.getAttribute("description")
        if (element.hasAttribute("popup")) action.templatePresentation.isPopupGroup = element.getAttribute("popup").toBoolean()
        if (id.isNotEmpty()) registerAction(id, action)
        if (parent != null) addToGroup(parent, action)
        var child = element.firstChild
        while (child != null) {
          if (child is Element) {
            // The add-to-group anchor and relative-to-action are ignored, so the action always
            // goes last, whereas the platform places it first, last, before or after as asked.
            if (child.tagName == "add-to-group") (getAction(child.getAttribute("group-id")) as? DefaultActionGroup)?.let { addToGroup(it, action) }
            else if (action is DefaultActionGroup) registerElement(child, action)
          }
          child = child.nextSibling
        }
      }
      "reference" -> getAction(element.getAttribute("ref").ifEmpty { element.getAttribute("id") })?.let { addToGroup(parent ?: return, it) }
      "separator" -> parent?.addSeparator()
    }
  }

  private fun addToGroup(group: DefaultActionGroup, action: AnAction) {
    group.add(action)
    val groupId = getId(group) ?: return
    val actionId = getId(action) ?: return
    synchronized(actions) { parentGroups.getOrPut(actionId) { ArrayList() }.add(groupId) }
  }

  override fun getAction(actionId: String): AnAction? = synchronized(actions) { actions[actionId] } ?: providedAction(actionId)

  override fun getId(action: AnAction): String? = synchronized(actions) { ids[action] }

  override fun isGroup(actionId: String): Boolean = getAction(actionId) is ActionGroup

  /**
   * A taken id is silently overwritten here, whereas the platform reports the id collision and
   * keeps the first action.
   */
  override fun registerAction(actionId: String, action: AnAction) {
    synchronized(actions) {
      actions[actionId] = action
      ids[action] = actionId
    }
  }

  override fun unregisterAction(actionId: String) {
    synchronized(actions) { actions.remove(actionId)?.let { ids.remove(it) } }
  }

  /** Ids of every registered action. */
  val actionIds: Set<String> get() = synchronized(actions) { actions.keys.toSet() }

  /** Ids of the registered groups the action was added to. */
  fun groupIds(actionId: String): List<String> = synchronized(actions) { parentGroups[actionId]?.toList() ?: emptyList() }

  /** The registered actions whose ids pass the filter. */
  fun unstubbedActions(filter: (String) -> Boolean): Sequence<AnAction> =
    synchronized(actions) { actions.entries.filter { filter(it.key) }.map { it.value } }.asSequence()

  override fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean): ActionToolbar =
    ActionToolbarImpl(place, group, horizontal)

  override fun createActionPopupMenu(place: String, group: ActionGroup): ActionPopupMenu = createActionPopupMenu(place, group, null)

  open fun createActionPopupMenu(place: String, group: ActionGroup, presentationFactory: PresentationFactory?): ActionPopupMenu =
    SwingActionPopupMenu(place, group, presentationFactory ?: PresentationFactory())

  /** A Swing menu with one item per visible child, filled when the component is asked for. */
  private class SwingActionPopupMenu(private val place: String, private val group: ActionGroup,
                                     private val factory: PresentationFactory) : ActionPopupMenu {
    private var dataProvider: Supplier<out DataContext?>? = null
    private var target: JComponent? = null

    override fun getComponent(): JPopupMenu {
      val context = dataProvider?.get() ?: DataManager.getInstance().getDataContext(target)
      val menu = JPopupMenu()
      val event = AnActionEvent.createEvent(context, factory.getPresentation(group), place, ActionUiKind.POPUP, null)
      for (child in group.getChildren(event)) {
        if (child is Separator) {
          menu.addSeparator()
          continue
        }
        val childEvent = event.withPresentation(factory.getPresentation(child))
        ActionUtil.performDumbAwareUpdate(child, childEvent)
        if (!childEvent.presentation.isVisible) continue
        // A child group becomes one plain item here, whereas the platform's menus open popup
        // groups as submenus and inline the others.
        menu.add(JMenuItem(childEvent.presentation.text).apply {
          isEnabled = childEvent.presentation.isEnabled
          addActionListener { ActionUtil.performAction(child, childEvent) }
        })
      }
      return menu
    }

    override fun getPlace(): String = place

    override fun getActionGroup(): ActionGroup = group

    override fun setTargetComponent(component: JComponent) {
      target = component
    }

    override fun setDataContext(dataProvider: Supplier<out DataContext?>) {
      this.dataProvider = dataProvider
    }
  }
}

/** Orders actions by the action promoters; none are registered on this host, so the order is kept. */
fun rearrangeByPromoters(actions: List<AnAction>, @Suppress("UNUSED_PARAMETER") dataContext: DataContext): List<AnAction> = actions
