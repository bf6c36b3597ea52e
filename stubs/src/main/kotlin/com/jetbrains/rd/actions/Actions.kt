// Stand-in for the protocol library's IDE integration: actions to their protocol models, their ids, filters and access.
package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.DumbAware
import com.jetbrains.rd.ide.model.ActionBehaviourSpecificationModel
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.ActionRegistrationUpdate
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.event.InputEvent
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** Finds the host's action for an id the client sends, and the id of an action the host has. */
interface ActionProvider {
  fun getAction(backendActionId: String, actionEvent: AnActionEvent?): AnAction? = null

  fun getId(action: AnAction): String? = null

  fun getId(action: AnAction, session: ClientAppSession): String? = getId(action)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<ActionProvider> =
      object : ExtensionPointName<ActionProvider>("com.intellij.rd.actionProvider", ActionProvider::class.java) {
        override fun getExtensionList(): List<ActionProvider> = listOf(ActionManagerIds) + super.getExtensionList()
      }
  }
}

/** The platform's own provider, first of all: the actions of the action manager by their ids, and the ids of provided actions. */
private object ActionManagerIds : ActionProvider {
  override fun getAction(backendActionId: String, actionEvent: AnActionEvent?): AnAction? = ActionManager.getInstance().getAction(backendActionId)

  override fun getId(action: AnAction): String? = ActionManager.getInstance().getId(action) ?: (action as? Provided)?.actionId
}

/**
 * The host's answer for an id its action manager does not hold. An id made for the action of a context (a gutter icon's
 * click or popup group, a tooltip's fix) stands for the action that the registered providers give in the context of each
 * event it is updated, performed or expanded with, while the context of an editor gives one; a dynamic id stands for the
 * action the current client was given it for; any other id is unknown.
 */
fun providedAction(actionId: String): AnAction? {
  val action = when {
    parseGutterIconRendererActionId(actionId)?.first == GutterActionKind.POPUP_GROUP -> ProvidedGroup(actionId)
    parseGutterIconRendererActionId(actionId) != null || TooltipActionId.from(actionId) != null -> ProvidedAction(actionId)
    else -> return ClientSessionsManager.getAppSession()?.service<DynamicActionsIdHolder>()?.getActionById(actionId)
  }
  val inEditor = { editor: Editor -> AnActionEvent.createFromDataContext("", Presentation(), EditorUtil.getEditorDataContext(editor)) }
  return action.takeIf { EditorFactory.getInstance().allEditors.any { resolveProvided(actionId, inEditor(it)) != null } }
}

private fun resolveProvided(actionId: String, e: AnActionEvent): AnAction? =
  ActionProvider.EP_NAME.extensionList.firstNotNullOfOrNull { if (it === ActionManagerIds) null else it.getAction(actionId, e) }

/** Stands for what the providers give for [actionId]; dumb-aware, as the action it gives is updated as it is. */
private interface Provided : DumbAware {
  val actionId: String
}

private class ProvidedAction(override val actionId: String) : AnAction(), Provided {
  /** Neither enabled nor shown where the event's context gives no action for the id. */
  override fun update(e: AnActionEvent) {
    val action = resolveProvided(actionId, e)
    if (action == null) e.presentation.isEnabledAndVisible = false else ActionUtil.performDumbAwareUpdate(action, e)
  }

  override fun actionPerformed(e: AnActionEvent) {
    resolveProvided(actionId, e)?.actionPerformed(e)
  }
}

/** The children of the group that the providers give in the event's context. */
private class ProvidedGroup(override val actionId: String) : ActionGroup(), Provided {
  override fun getChildren(e: AnActionEvent?): Array<AnAction> =
    e?.let { (resolveProvided(actionId, it) as? ActionGroup)?.getChildren(it) } ?: emptyArray()
}

/** A provider whose ids stand for other actions; such ids are never an action's own. */
interface DelegatingIdProvider : ActionProvider

/** Makes the protocol model of an action. */
interface ActionModelProvider {
  fun createModel(session: ClientAppSession, lifetime: Lifetime, id: String, action: AnAction): ActionRegistrationModel?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<ActionModelProvider> = ExtensionPointName("com.intellij.rd.actionModelProvider", ActionModelProvider::class.java)
  }
}

sealed class ActionFilterResult {
  object OK : ActionFilterResult()

  /** The action may only be used with [requirements]. */
  class Restricted(val requirements: AccessRequirements) : ActionFilterResult()
}

/** Decides the access a client needs to use an action. */
interface ActionFilterProvider {
  fun filterAction(session: ClientAppSession, actionId: String, action: AnAction): ActionFilterResult

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<ActionFilterProvider> = ExtensionPointName("com.intellij.rd.actionFilterProvider", ActionFilterProvider::class.java)

    /** The requirements of the first provider that restricts the action; none when no provider does. */
    fun getAccessRequirements(session: ClientAppSession, actionId: String, action: AnAction): AccessRequirements =
      EP_NAME.extensionList.firstNotNullOfOrNull { (it.filterAction(session, actionId, action) as? ActionFilterResult.Restricted)?.requirements }
      ?: AccessRequirements.of()
  }
}

/** Ids for actions that have none in the action manager, made on first request and kept while the holder lives. */
@Service
class DynamicActionsIdHolder {
  private val nextId = AtomicLong()
  private val ids = IdentityHashMap<AnAction, String>()
  private val actions = ConcurrentHashMap<String, AnAction>()

  fun getId(action: AnAction): String? = synchronized(ids) { ids[action] }

  fun getOrCreateId(action: AnAction): String = synchronized(ids) {
    ids.getOrPut(action) { "DynamicAction#${nextId.incrementAndGet()}".also { actions[it] = action } }
  }

  fun getActionById(id: String): AnAction? = actions[id]

  /** Forgets the actions the client no longer holds. */
  fun updateDynamicActions(update: ActionRegistrationUpdate) {
    for (id in update.removedIds) actions.remove(id)?.let { synchronized(ids) { ids.remove(it) } }
  }
}

/** The id of an action as the client knows it: the action manager's, a provider's, or a dynamic one. */
private fun AnAction.protocolId(session: ClientAppSession): String =
  ActionManager.getInstance().getId(this)
  ?: ActionProvider.EP_NAME.extensionList.firstNotNullOfOrNull { if (it is DelegatingIdProvider) null else it.getId(this, session) }
  ?: session.service<DynamicActionsIdHolder>().getOrCreateId(this)

/** The model of the action, from the first model provider that makes one. */
fun AnAction.toBeModel(lifetime: Lifetime, session: ClientAppSession): ActionRegistrationModel? {
  val id = protocolId(session)
  return ActionModelProvider.EP_NAME.extensionList.firstNotNullOfOrNull { it.createModel(session, lifetime, id, this) }
}

@JvmName("actionToBeModel")
fun toBeModel(action: AnAction, lifetime: Lifetime, session: ClientAppSession): ActionRegistrationModel? = action.toBeModel(lifetime, session)

fun ActionRemoteBehavior?.toModel(): ActionBehaviourSpecificationModel? = this?.let { ActionBehaviourSpecificationModel.valueOf(it.name) }

/**
 * The presentation as the client shows it, the text with its mnemonic marks for the client's menus; the action's own text and
 * description stand in for ones the presentation lacks.
 */
@Suppress("UNUSED_PARAMETER")
fun Presentation.toModel(action: AnAction, session: ClientAppSession): PresentationModel =
  PresentationModel(textWithMnemonic ?: action.templatePresentation.textWithMnemonic, description ?: action.templatePresentation.description, icon?.toModel(), isEnabled, isVisible)

/** A line for logs: the id, the class and the text of the action. */
fun dumpAction(id: String, action: AnAction): String = "$id: ${action.javaClass.name} '${action.templatePresentation.text}'"

private fun KeyboardShortcut.plainChar(): Char? =
  firstKeyStroke.takeIf { secondKeyStroke == null && it.modifiers and (InputEvent.CTRL_DOWN_MASK or InputEvent.ALT_DOWN_MASK or InputEvent.META_DOWN_MASK) == 0 }
    ?.keyCode?.toChar()?.takeIf { it.isLetter() }

/** A shortcut that is a letter typed with Shift: it would take the text the user types. */
fun isUpperLetter(shortcut: Shortcut): Boolean =
  shortcut is KeyboardShortcut && shortcut.plainChar() != null && shortcut.firstKeyStroke.modifiers and InputEvent.SHIFT_DOWN_MASK != 0

/** A shortcut that is a bare letter. */
fun isSingleFirstLetter(shortcut: Shortcut): Boolean =
  shortcut is KeyboardShortcut && shortcut.plainChar() != null && shortcut.firstKeyStroke.modifiers == 0

enum class GutterActionKind { LEFT_CLICK, MIDDLE_CLICK, RIGHT_CLICK, POPUP_GROUP }

private const val GUTTER_ACTION_PREFIX = "GutterIconRenderer"

/** Reads an id made as `GutterIconRenderer:<kind>:<renderer id>`. */
fun parseGutterIconRendererActionId(actionId: String): Pair<GutterActionKind, Long>? {
  val parts = actionId.split(':')
  if (parts.size != 3 || parts[0] != GUTTER_ACTION_PREFIX) return null
  val kind = GutterActionKind.entries.firstOrNull { it.name == parts[1] } ?: return null
  return kind to (parts[2].toLongOrNull() ?: return null)
}

/** The id of a quick fix offered in a tooltip: its text and the highlighter that shows the tooltip. */
data class TooltipActionId(val myActionText: String, val tooltipId: Long) {
  fun toActionId(): String = "$PREFIX$tooltipId:$myActionText"

  companion object {
    private const val PREFIX = "TooltipAction:"

    fun from(actionId: String): TooltipActionId? {
      if (!actionId.startsWith(PREFIX)) return null
      val rest = actionId.removePrefix(PREFIX)
      val separator = rest.indexOf(':').takeIf { it > 0 } ?: return null
      return TooltipActionId(rest.substring(separator + 1), rest.substring(0, separator).toLongOrNull() ?: return null)
    }
  }
}
