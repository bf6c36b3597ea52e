/*
 * Turns the cached presentations and child lists of a suspending action update session into models
 * for one client session. dumpUpdateSessionCaches walks the caches once and collects three lists
 * keyed by action id: presentation models, group-children models and inline-action models. It then
 * computes presentations in parallel for groups whose children were cached but whose presentation
 * was not. When a target group is given, checkResultForTargetGroup logs errors if the result is
 * empty or a requested group has no children entry. The Triple holds presentations, children and
 * inline actions, in that order.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSessionInternal
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.actionSystem.remoting.ActionWithMergeId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.Key
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rd.actions.toModel
import com.jetbrains.rd.ide.model.ActionIdAndPresentationModel
import com.jetbrains.rd.ide.model.GroupIdAndChildrenModel
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.jetbrains.annotations.ApiStatus

private val LOG = logger<BackendAsyncActionHost>()

internal val CompositeIdWrapperGroupKey = Key.create<List<AnAction>>("CompositeIdWrapperGroupKey")

/**
 * Extracts the presentation cache of this update session and converts it to [ActionIdAndPresentationModel] and [GroupIdAndChildrenModel] lists.
 * Groups whose children are cached but whose presentation is not get their presentation computed,
 * so every group from the children list is covered in the result model.
 */
@ApiStatus.Internal
suspend fun SuspendingUpdateSession.dumpUpdateSessionCaches(
  clientSession: ClientAppSession,
  actionConverter: BackendActionConverter,
  options: BackendActionConverter.Options,
  targetGroup: ActionGroup? = null,
): Triple<List<ActionIdAndPresentationModel>, List<GroupIdAndChildrenModel>, List<GroupIdAndChildrenModel>> {
  val dynamicActionsIdHolder = clientSession.serviceAsync<DynamicActionsIdHolder>()
  // Ids that got a presentation from the cache; after the walk, any children entry whose id is not
  // in this set still needs a presentation.
  val processedActionsIdsSet = HashSet<String>()
  // Maps id to the group action for each children entry, so the later pass and the target check
  // can look actions up by id.
  val actions = hashMapOf<String, AnAction>()
  val presentations = mutableListOf<ActionIdAndPresentationModel>()
  val children = mutableListOf<GroupIdAndChildrenModel>()
  val inlineActionsIds = mutableListOf<GroupIdAndChildrenModel>()
  (this as SuspendingUpdateSessionInternal).visitCaches { action, key, value ->
    if (action is Separator || action is EmptyAction || action is CompositeIdWrapperGroup) {
      return@visitCaches
    }
    // Frontend-only actions are left out of every list.
    if ((action as? ActionRemoteBehaviorSpecification)?.behavior == ActionRemoteBehavior.FrontendOnly) {
      return@visitCaches
    }
    // The id is resolved in order: provider id, then mergeId, then a generated dynamic id, so
    // actions sharing a mergeId share one id.
    val actionId = BackendActionIdProvider.getId(action, clientSession)
      ?: (action as? ActionWithMergeId)?.mergeId
      ?: dynamicActionsIdHolder.getOrCreateId(action)

    // The visitor is called once per cached key; only "presentation" and "children" are used, and
    // other keys are ignored.
    if (key == "presentation") {
      val presentation = value as Presentation
      val actionModel = presentation.toModel(action, clientSession)
      presentations.add(ActionIdAndPresentationModel(actionId, actionModel))
      processedActionsIdsSet.add(actionId)
      // Inline actions stored on the presentation become a separate entry under the owner's id;
      // the converter may drop some of them.
      presentation.getClientProperty(ActionUtil.INLINE_ACTIONS)?.let { it as List<AnAction> }?.let { inlineActions ->
        inlineActionsIds.add(GroupIdAndChildrenModel(actionId, inlineActions.mapNotNull { actionConverter.createModel(it, options) }))
      }
    }
    else if (key == "children") {
      val value = value as List<AnAction>
      // Children that are frontend-only, or that the converter returns null for, are dropped from
      // the list.
      children.add(GroupIdAndChildrenModel(actionId, value.mapNotNull { a ->
        if ((a as? ActionRemoteBehaviorSpecification)?.behavior == ActionRemoteBehavior.FrontendOnly) {
          return@mapNotNull null
        }
        actionConverter.createModel(a, options)
      }))
      actions[actionId] = action
    }
  }

  coroutineScope {
    // Example: group G has cached children but no cached presentation, so its presentation is
    // computed here and appended after the cached ones.
    children.filter { it.id !in processedActionsIdsSet }.map { child ->
      async {
        // The non-null assertion holds because every children entry stored its action in actions
        // under the same id.
        val action = actions[child.id]!!
        val presentation = presentationEx(action)
        ActionIdAndPresentationModel(child.id, presentation.toModel(action, clientSession))
      }
    }.awaitAll().let {
      presentations.addAll(it)
    }
  }

  if (targetGroup != null) {
    checkResultForTargetGroup(targetGroup, clientSession, presentations, children, actions)
  }
  return Triple(presentations, children, inlineActionsIds)
}

private fun checkResultForTargetGroup(targetGroup: ActionGroup,
                                      clientSession: ClientAppSession,
                                      presentations: MutableList<ActionIdAndPresentationModel>,
                                      children: MutableList<GroupIdAndChildrenModel>,
                                      actions: HashMap<String, AnAction>,
) {
  // With nothing collected, the per-group check is skipped, since it would report every group as
  // missing.
  if (presentations.isEmpty() && children.isEmpty()) {
    val id = (targetGroup as? CompositeIdWrapperGroup)?.id ?: BackendActionIdProvider.getId(targetGroup, clientSession)
    LOG.error("Empty expand response for ${targetGroup.javaClass.name}, groupId=${id}")
    return
  }
  @Suppress("RemoveExplicitTypeArguments")
  val targetGroups = (targetGroup as? CompositeIdWrapperGroup)?.actions ?: listOf<AnAction>(targetGroup)
  val missingGroupIds = targetGroups.asSequence()
    .filterIsInstance<ActionGroup>()
    .mapNotNull {
      // Only ActionGroup members are checked; a group whose provider id is null is never reported.
      val groupId = BackendActionIdProvider.getId(it, clientSession)
      if (actions[groupId] == null) groupId else null
    }
    .joinToString(", ")
  // An empty string means every checked group has a children entry.
  if (missingGroupIds.isNotEmpty()) {
    val targetGroupId = ((targetGroup as? CompositeIdWrapperGroup)?.id ?: BackendActionIdProvider.getId(targetGroup, clientSession))
    LOG.error("Some groups are missing in children list for ${targetGroupId}: $missingGroupIds")
  }
}
