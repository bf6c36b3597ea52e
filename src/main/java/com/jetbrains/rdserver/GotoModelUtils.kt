/*
 * Mirrors a Search Everywhere contributor's host-side actions into protocol models for a remote
 * client session, and keeps the two sides in step. The scope and filter converters push the host
 * state into each model under a flag, and they write client edits back to the action only when
 * that flag is clear and the session has full access. addOrUpdateContributorModel combines these
 * models with the remaining actions in one contributor model. A single signal reports any change
 * through onActionsChanged.
 */
package com.jetbrains.rdserver

import com.intellij.ide.actions.searcheverywhere.CheckBoxSearchEverywhereToggleAction
import com.intellij.ide.actions.searcheverywhere.ScopeChooserAction
import com.intellij.ide.actions.searcheverywhere.ScopeSupporting
import com.intellij.ide.actions.searcheverywhere.SearchEverywhereContributor
import com.intellij.ide.actions.searcheverywhere.SearchEverywhereFiltersAction
import com.intellij.ide.actions.searcheverywhere.SearchEverywhereToggleAction
import com.intellij.ide.util.scopeChooser.ScopeDescriptor
import com.intellij.ide.util.scopeChooser.ScopeSeparator
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.codeWithMe.model.FilterItemModel
import com.jetbrains.codeWithMe.model.FilterModel
import com.jetbrains.codeWithMe.model.ScopeCheckboxModel
import com.jetbrains.codeWithMe.model.ScopeChooserModel
import com.jetbrains.codeWithMe.model.ScopeChooserModelBase
import com.jetbrains.codeWithMe.model.ScopeDescriptorModel
import com.jetbrains.codeWithMe.model.ScopeDescriptorModelBase
import com.jetbrains.codeWithMe.model.ScopeSeparatorModel
import com.jetbrains.codeWithMe.model.SearchEverywhereContributorModel
import com.jetbrains.codeWithMe.model.SearchEverywhereModel
import com.jetbrains.rd.actions.toBeModel
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.platform.colors.toModel
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.Boxed
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.usingTrueFlag
import com.jetbrains.rdserver.permissions.ClientPermissionManager

/**
 * Separators carry only their name. Other scopes also carry an icon and a color, each of which
 * stays null when absent.
 */
fun ScopeDescriptor.toModel(): ScopeDescriptorModelBase {
  return when (this) {
    is ScopeSeparator -> ScopeSeparatorModel(displayName)
    else -> ScopeDescriptorModel(displayName, icon?.toModel(), color?.toModel())
  }
}

/**
 * Every write from the client back to host objects is gated on this check.
 */
fun checkAccess(session: ClientProjectSession): Boolean = ClientPermissionManager.getInstance(session).run {
  hasFullAccess()
}

fun <T> SearchEverywhereFiltersAction<T>.toModel(
  lt: Lifetime,
  session: ClientProjectSession,
  onChanged: Runnable
): FilterModel {
  // set while the host pushes its own state into the model, so the change is not applied back
  val isBeApply = Boxed(false)

  // Builds one item per filter element, in allElements order.
  val filterModel = FilterModel(filter.allElements.map { element ->
    FilterItemModel(filter.getElementText(element), filter.getElementIcon(element)?.toModel()).apply {
      // The handler is registered before the initial push below, so that push reaches it but is
      // ignored while the flag is set.
      selected.advise(lt) {
        if (!isBeApply.value && checkAccess(session)) {
          filter.setSelected(element, it)
          onChanged.run()
        }
      }

      isBeApply.usingTrueFlag(Boxed<Boolean>::value) {
        selected.set(filter.isSelected(element))
      }
    }
  })

  return filterModel
}

fun SearchEverywhereToggleAction.toModel(
  lt: Lifetime,
  contributor: ScopeSupporting?,
  session: ClientProjectSession,
  onChanged: Runnable
): ScopeChooserModelBase? {
  // set while the host pushes its own state into the model, so the change is not applied back
  val isBeApply = Boxed(false)

  return when {
    this is ScopeChooserAction && contributor != null -> {
      val myScopes = contributor.supportedScopes
      val list = myScopes.map { it.toModel() }
      ScopeChooserModel(list).apply {
        val setSelectedScope = {
          isBeApply.usingTrueFlag(Boxed<Boolean>::value) {
            // If the host's current scope matches none of the supported scopes, a new descriptor
            // model is built from it. In that case the selection is not an entry of the list.
            val index = myScopes.indexOfLast { it.scopeEquals(contributor.scope.scope) }
            selected.set(if (index == -1) contributor.scope.toModel() else list[index])
          }
        }

        selected.advise(lt) {
          if (!isBeApply.value && checkAccess(session)) {
            // Matches by display name, and the first scope with that name wins. A separator or an
            // unknown name leaves the scope unchanged, but onChanged still runs.
            myScopes.firstOrNull { sc -> sc.displayName == (it as? ScopeDescriptorModel)?.name }
              ?.let { descriptor -> contributor.scope = descriptor }
            onChanged.run()
          }
        }

        isEverywhere.advise(lt) {
          if (!isBeApply.value && checkAccess(session)) {
            // Toggling may change the contributor's effective scope, so the selection is re-read
            // from the host afterwards.
            this@toModel.isEverywhere = it
            setSelectedScope()
            onChanged.run()
          }
        }

        // Initial sync of both properties, done after the handlers are in place.
        setSelectedScope()
        isBeApply.usingTrueFlag(Boxed<Boolean>::value) {
          isEverywhere.set(this@toModel.isEverywhere)
        }
      }
    }

    // The checkbox variant has no scope list, only the everywhere flag. Any other toggle action
    // yields null.
    this is CheckBoxSearchEverywhereToggleAction -> {
      ScopeCheckboxModel(templatePresentation.text).apply {
        isEverywhere.advise(lt) {
          if (!isBeApply.value && checkAccess(session)) {
            this@toModel.isEverywhere = it
            onChanged.run()
          }
        }

        isBeApply.usingTrueFlag(Boxed<Boolean>::value) {
          isEverywhere.set(this@toModel.isEverywhere)
        }
      }
    }

    else -> null
  }
}

fun addOrUpdateContributorModel(
  model: SearchEverywhereModel,
  contributor: SearchEverywhereContributor<*>,
  isAvailable: Boolean,
  session: ClientProjectSession,
  lifetime: Lifetime
) {
  // One signal is shared by the contributor's own action callback and by the scope and filter
  // models. Each fire becomes one onActionsChanged event.
  val sg = RdSignal<Unit>()
  val hasFullAccess = ClientPermissionManager.getInstance(session).hasFullAccess()
  val actions = contributor.getActions { sg.fire(Unit) }
  // Only the first action of each kind gets a dedicated model.
  val scopeChooserAction = actions.filterIsInstance<SearchEverywhereToggleAction>().firstOrNull()
  val filtersAction = actions.filterIsInstance<SearchEverywhereFiltersAction<*>>().firstOrNull()

  // getOrDefault does not insert. An existing model for this provider id is updated in place, and
  // a new one is added only by putIfAbsent at the end.
  val contributorModel = model.contributors.getOrDefault(contributor.searchProviderId, SearchEverywhereContributorModel(
    contributor.groupName,
    contributor.sortWeight,
    contributor.showInFindResults(),
    contributor.isDumbAware
  ))

  contributorModel.isAvailable.set(isAvailable)
  contributorModel.shownInSeparateTab.set(contributor.isShownInSeparateTab)

  val beScopeChooserModel =
    scopeChooserAction?.toModel(lifetime, contributor as? ScopeSupporting, session) { sg.fire(Unit) }

  contributorModel.scopeChooser.set(beScopeChooserModel)

  val beFilterModel = filtersAction?.toModel(lifetime, session) { sg.fire(Unit) }

  contributorModel.filter.set(beFilterModel)

  // An action that already has a dedicated model is left out. It stays in the list if its
  // conversion returned null. Sessions without full access get no other actions, and actions that
  // toBeModel maps to null are dropped.
  val beActions = if (hasFullAccess) {
    actions
      .filter { withoutUI ->
        (withoutUI != scopeChooserAction || beScopeChooserModel == null)
          && (withoutUI != filtersAction || beFilterModel == null)
      }
      .mapNotNull { it.toBeModel(lifetime, session.appSession) }
  }
  else listOf()

  contributorModel.otherActions.set(beActions)

  // The forwarding lasts for the given lifetime.
  sg.advise(lifetime) { contributorModel.onActionsChanged.fire(Unit) }
  model.contributors.putIfAbsent(contributor.searchProviderId, contributorModel)
}
