/*
 * Converts backend IDE actions into protocol models that a remote client session can register. The
 * conversion covers presentation, keymap shortcuts, access requirements, remote behaviour and
 * blocking state. createModel resolves an id for each action and reuses a per-action cached model
 * while that id still matches. Otherwise it builds a separator, stub, group, editor, toggle or
 * plain action model. Blocking decisions combine the Options with the session's whitelist and
 * blacklist. Top-level helpers map shortcuts, key strokes and remote behaviour enums onto their
 * protocol counterparts.
 */
package com.jetbrains.rdserver.actions

import com.intellij.codeInsight.hint.HintManagerImpl
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.actionSystem.KeyboardGestureAction
import com.intellij.openapi.actionSystem.KeyboardModifierGestureShortcut
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.actionSystem.remoting.ActionWithMergeId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.intellij.openapi.keymap.Keymap
import com.intellij.openapi.keymap.ex.KeymapManagerEx
import com.intellij.util.containers.CollectionFactory
import com.jetbrains.rd.actions.ActionFilterProvider
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rd.actions.dumpAction
import com.jetbrains.rd.actions.toModel
import com.jetbrains.rd.ide.model.ActionBaseModel
import com.jetbrains.rd.ide.model.ActionBehaviourSpecificationModel
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rd.ide.model.ActionModel
import com.jetbrains.rd.ide.model.ActionModelWithId
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.ActionStubModel
import com.jetbrains.rd.ide.model.EditorActionModel
import com.jetbrains.rd.ide.model.GroupModel
import com.jetbrains.rd.ide.model.KeyStrokeModel
import com.jetbrains.rd.ide.model.KeyboardGestureActionModifierType
import com.jetbrains.rd.ide.model.KeyboardModifierGestureShortcutModel
import com.jetbrains.rd.ide.model.KeyboardShortcutModel
import com.jetbrains.rd.ide.model.KeymapShortcutsModel
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.ide.model.SeparatorModel
import com.jetbrains.rd.ide.model.ShortcutModel
import com.jetbrains.rd.ide.model.ToggleActionModel
import com.jetbrains.rd.platform.codeWithMe.permissions.toProtocol
import java.util.concurrent.ConcurrentMap
import javax.swing.KeyStroke

class BackendActionConverter(private val session: ClientAppSession) {
  /**
   * Keys are held weakly, so an entry disappears once its action is collected. The map is keyed by
   * action alone, so Options do not take part in lookups.
   */
  private val modelCache: ConcurrentMap<AnAction, ActionModelWithId> = CollectionFactory.createConcurrentWeakMap()
  /**
   * Computed on first use from all extensions and then kept for the converter's lifetime;
   * clearCache does not reset it.
   */
  private val duplicatedActionIds: Set<String> by lazy { collectDuplicatedActionIds() }
  /**
   * The constructor throws if the session does not provide this service.
   */
  private val dynamicIdHolder: DynamicActionsIdHolder = session.getService(DynamicActionsIdHolder::class.java)
                                                        ?: error("Can't find service for $session")

  /**
   * Flags that steer blocking and presentation text; all default to false, which keeps every
   * action and leaves text as is.
   */
  data class Options(
    val blockBlackListed: Boolean = false,
    @Deprecated("RDCT-661. Reference doesn't consider possible request cancellation or connection loss which may result in invalid actions")
    val replaceWithReferences: Boolean = false,
    val removeMnemonics: Boolean = false,
  )

  /**
   * Drops every cached model so the following createModel calls rebuild from current state.
   */
  fun clearCache() {
    modelCache.clear()
  }

  /**
   * Returns null only for an EmptyAction; every other action yields a model.
   */
  fun createModel(action: AnAction, options: Options): ActionRegistrationModel? {
    return createModelCached(action, options)
  }

  private fun createModelCached(action: AnAction, options: Options): ActionRegistrationModel? {
    // Separators are never cached and keep only their text.
    if (action is Separator) return SeparatorModel(action.text)
    if (action is EmptyAction) return null

    // Fall back to the merge id, then to a generated dynamic id
    val id = BackendActionIdProvider.getId(action, session)
             ?: (action as? ActionWithMergeId)?.mergeId
             ?: dynamicIdHolder.getOrCreateId(action)

    // A cached model is reused only when its id equals the id resolved now; if the id changed, a
    // new model is built and replaces the old entry.
    val cachedModel = getCachedModel(action)
    if (cachedModel != null && cachedModel.actionId == id) {
      LOG.trace { "Action '$id' has cached model: $cachedModel" }
      return cachedModel
    }

    val model = createModelNoCache(action, id, options)
    LOG.trace { "Model created for '$id': $model" }

    // Only ActionBaseModel results are stored, so other model kinds are rebuilt on every call.
    if (model is ActionBaseModel) {
      LOG.trace { "Model for $id cached" }
      modelCache.put(action, model)
    }

    return model
  }

  private fun getCachedModel(action: AnAction): ActionModelWithId? = modelCache[action]

  private fun createModelNoCache(action: AnAction, id: String, options: Options): ActionModelWithId {
    // Only actions registered with the ActionManager can be blocked; actions known only by a merge
    // or dynamic id are never blocked here.
    val registeredAction = ActionManager.getInstance().getId(action) != null
    val isBlocked = registeredAction && isBlocked(id, false, options)
    // A blocked group is not stubbed here but passed on, and createGroupModel then returns the
    // stub for it.
    if (isBlocked && action !is ActionGroup) {
      LOG.trace { "Action $id is not whitelisted explicitly and is blacklisted explicitly -> replacing with a stub" }
      // The action dump is built only when trace logging is on; otherwise the stub carries null.
      return ActionStubModel(if (LOG.isTraceEnabled) dumpAction(id, action) else null, id)
    }

    return if (action is ActionGroup) createGroupModel(action, id, isBlocked, options)
    else createActionModel(action, id, options)
  }

  private fun createGroupModel(
    group: ActionGroup,
    actionId: String,
    isBlocked: Boolean,
    options: Options,
  ): ActionModelWithId {
    // A blocked group becomes a stub, so none of its presentation or shortcuts are sent.
    if (isBlocked) {
      return ActionStubModel(if (LOG.isTraceEnabled) dumpAction(actionId, group) else null, actionId)
    }

    // Goes through the private Presentation.toModel below, so removeMnemonics applies to groups
    // too.
    val presentationModel = group.templatePresentation.toModel(group, options)
    val keymapShortcutsList = createKeymapShortcutsList(actionId)
    val accessRequirements = getAccessRequirements(actionId, group).toProtocol()
    val remoteBehaviour = ActionRemoteBehaviorSpecification.getActionDeclaredBehavior(group).toModel()
    val isIgnoredByHints = HintManagerImpl.isActionToIgnore(group)
    val isPerformGroup = group.templatePresentation.isPerformGroup

    return GroupModel(isPerformGroup,
                      presentationModel,
                      keymapShortcutsList,
                      accessRequirements,
                      remoteBehaviour,
                      actionId in duplicatedActionIds,
                      group.isDumbAware,
                      isIgnoredByHints,
                      actionId)
  }

  private fun containsAllowedAction(action: AnAction, isParentBlocked: Boolean, options: Options): Boolean {
    if (action is Separator) return false
    val blocked = isBlocked(action, isParentBlocked, options)
    if (!blocked) return true
    return if (action is ActionGroup) {
      action.getChildren(null).any { childAction ->
        containsAllowedAction(childAction, true, options)
      }
    }
    else {
      false
    }
  }

  /**
   * The branch order matters: an action that is both an EditorAction and a ToggleAction gets an
   * EditorActionModel.
   */
  fun createActionModel(action: AnAction, actionId: String, options: Options): ActionBaseModel {
    val keymapShortcutsList = createKeymapShortcutsList(actionId)
    val accessRequirements = getAccessRequirements(actionId, action).toProtocol()
    val isDuplicated = actionId in duplicatedActionIds
    val dumbAware = action.isDumbAware
    val isIgnoredByHints = HintManagerImpl.isActionToIgnore(action)
    val remoteBehaviourSpecification = ActionRemoteBehaviorSpecification.getActionDeclaredBehavior(action).toModel()
    val presentationModel = action.templatePresentation.toModel(action, options)

    return when (action) {
      is EditorAction -> {
        // When no provider names a strategy for this id, the editor action is called on the
        // backend.
        val actionCallStrategy = BackendDelegatingActionIdsProvider.getActionCallStrategy(actionId, session) ?: ActionCallStrategyKind.Backend
        EditorActionModel(actionCallStrategy, presentationModel, keymapShortcutsList, accessRequirements, remoteBehaviourSpecification,
                          isDuplicated, dumbAware, isIgnoredByHints, actionId)
      }
      is ToggleAction -> {
        ToggleActionModel(presentationModel, keymapShortcutsList, accessRequirements, remoteBehaviourSpecification, isDuplicated,
                          dumbAware, isIgnoredByHints, actionId)
      }
      else -> {
        ActionModel(presentationModel, keymapShortcutsList, accessRequirements, remoteBehaviourSpecification, isDuplicated,
                    dumbAware, isIgnoredByHints, actionId)
      }
    }
  }

  // Mnemonic marks are taken out of the text where the options ask so.
  private fun Presentation.toModel(action: AnAction, options: Options): PresentationModel =
    toModel(action, session).let { if (options.removeMnemonics) it.copy(text = text) else it }

  private fun getAccessRequirements(actionId: String, action: AnAction) = ActionFilterProvider.getAccessRequirements(session, actionId, action)

  /**
   * Each keymap contributes one entry, and keymaps that have no kept shortcut for the id are left
   * out.
   */
  private fun createKeymapShortcutsList(actionId: String) = KeymapManagerEx.getInstanceEx().allKeymaps.mapNotNull { keymap ->
    createKeymapShortcuts(actionId, keymap)
  }

  private fun createKeymapShortcuts(
    actionId: String,
    keymap: Keymap,
  ): KeymapShortcutsModel? {
    // Shortcuts blacklisted for this action are removed first. Shortcut kinds that toProtocol
    // cannot map, which is anything other than keyboard or modifier-gesture shortcuts, are then
    // dropped.
    val shortcutModels = keymap.getShortcuts(actionId)
      .filter { shortcut -> !isBlackListed(actionId, shortcut) }
      .mapNotNull { shortcut -> shortcut.toProtocol() }
    // Returning null makes createKeymapShortcutsList skip this keymap entirely.
    if (shortcutModels.isEmpty()) {
      return null
    }

    return KeymapShortcutsModel(keymap.name, shortcutModels)
  }

  /**
   * Forms the union over all extensions, so an id named by several extensions appears once.
   */
  private fun collectDuplicatedActionIds(): Set<String> {
    val result = mutableSetOf<String>()
    for (extension in BackendDelegatingActionIdsProvider.EP_NAME.extensionList) {
      result += extension.getDuplicatedActionIds(session)
    }
    return result
  }

  private fun isWhiteListed(actionId: String): Boolean = BackendDelegatingActionIdsProvider.isWhiteListed(actionId, session)

  private fun isBlackListed(actionId: String): Boolean = BackendDelegatingActionIdsProvider.isBlackListed(actionId, session)

  private fun isBlackListed(actionId: String, shortcut: Shortcut): Boolean = BackendDelegatingActionIdsProvider.isBlackListed(actionId, shortcut, session)

  private fun isBlocked(action: AnAction, isParentBlocked: Boolean, options: Options): Boolean {
    // An action without a backend id is treated as not blocked.
    val id = BackendActionIdProvider.getId(action, session) ?: return false
    return isBlocked(id, isParentBlocked, options).also {
      LOG.trace { "Action $id is blocked=$it" }
    }
  }

  /**
   * Blocked means not kept and either the parent is blocked or the id is blacklisted. For example,
   * with blockBlackListed false, isKept is true and nothing is blocked. With blockBlackListed true
   * and the id whitelisted, the action is also kept. With blockBlackListed true, the id not
   * whitelisted and isParentBlocked true, the action is blocked even when its own id is not
   * blacklisted.
   */
  internal fun isBlocked(actionId: String, isParentBlocked: Boolean, options: Options): Boolean {
    val isKept = !options.blockBlackListed || isWhiteListed(actionId)
    return !isKept && (isParentBlocked || isBlackListed(actionId))
  }

  /**
   * Groups are never reported as blocked here, and actions without an id are not blocked; others
   * go through the id rule with no blocked parent.
   */
  internal fun isBlocked(action: AnAction, options: Options): Boolean {
    val actionId = BackendActionIdProvider.getId(action, session)
    return if (action is ActionGroup) {
      false
    }
    else {
      actionId?.let { isBlocked(it, false, options) } ?: false
    }
  }
}

/**
 * A single logger shared by the converter and the top-level helpers in this file; the trace
 * lambdas run only when tracing is enabled.
 */
private val LOG: Logger = Logger.getInstance(BackendActionConverter::class.java)

/**
 * Returns null for any shortcut that is neither a modifier-gesture nor a keyboard shortcut. A
 * keyboard shortcut's second stroke is optional and stays null when absent.
 */
fun Shortcut.toProtocol(): ShortcutModel? {
  return when (this) {
    is KeyboardModifierGestureShortcut -> KeyboardModifierGestureShortcutModel(stroke.toProtocol(), type.toProtocol())
    is KeyboardShortcut -> KeyboardShortcutModel(firstKeyStroke.toProtocol(), secondKeyStroke?.toProtocol())
    else                -> null
  }
}

/**
 * An exhaustive when over the enum, so a new ModifierType constant fails compilation until it is
 * mapped.
 */
private fun KeyboardGestureAction.ModifierType.toProtocol(): KeyboardGestureActionModifierType = when (this) {
  KeyboardGestureAction.ModifierType.dblClick -> KeyboardGestureActionModifierType.DOUBLE_CLICK
  KeyboardGestureAction.ModifierType.hold     -> KeyboardGestureActionModifierType.HOLD
}

/**
 * Copies the character, key code, modifier mask and release flag unchanged.
 */
private fun KeyStroke.toProtocol(): KeyStrokeModel = KeyStrokeModel(keyChar, keyCode, modifiers, isOnKeyRelease)

/**
 * A null input means the action declares no remote behaviour and maps to null; each enum value
 * maps one-to-one onto the model value of the same name.
 */
fun ActionRemoteBehavior?.toModel(): ActionBehaviourSpecificationModel? {
  return when (this) {
    null -> null
    ActionRemoteBehavior.FrontendOnly -> ActionBehaviourSpecificationModel.FrontendOnly
    ActionRemoteBehavior.FrontendThenBackend -> ActionBehaviourSpecificationModel.FrontendThenBackend
    ActionRemoteBehavior.FrontendOtherwiseBackend -> ActionBehaviourSpecificationModel.FrontendOtherwiseBackend
    ActionRemoteBehavior.BackendOnly -> ActionBehaviourSpecificationModel.BackendOnly
    ActionRemoteBehavior.BackendThenFrontend -> ActionBehaviourSpecificationModel.BackendThenFrontend
    ActionRemoteBehavior.Duplicated -> ActionBehaviourSpecificationModel.Duplicated
    ActionRemoteBehavior.Disabled -> ActionBehaviourSpecificationModel.Disabled
  }
}
