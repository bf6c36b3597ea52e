/*
 * Builds a remote popup-menu model from an editor's cached intention actions and answers the
 * client's execute, preview and expand-submenu requests for it. Each converted item gets a fresh
 * numeric ID, and the ID is recorded in lookup maps, because later requests carry only that ID.
 * createModel must run first: it converts the root items and wires the request handlers. Submenus
 * are converted lazily when the client asks to expand an item. Execute and preview both re-check
 * lifetime, disposal and dumb mode, then resolve the PSI file under a read action that waits for
 * committed documents.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.intention.CustomizableIntentionAction
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionActionDelegate
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeInsight.intention.impl.ShowIntentionActionsHandler
import com.intellij.codeInsight.intention.impl.preview.IntentionPreviewComputable
import com.intellij.codeInspection.actions.RunInspectionIntention
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.intellij.openapi.util.Iconable
import com.intellij.psi.util.PsiUtilBase
import com.jetbrains.ide.model.popups.RdCustomizableIntentionActionProperties
import com.jetbrains.ide.model.popups.RdDefaultPopupWindowContext
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo
import com.jetbrains.ide.model.popups.RdPopupMenuItemKind
import com.jetbrains.ide.model.popups.RdPopupMenuItemPriority
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.ide.model.popups.RdPopupMenuModelItem
import com.jetbrains.ide.model.popups.RdPopupMenuModelItems
import com.jetbrains.ide.model.popups.RdPopupSubmenuModel
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.ui.util.getStringPresentation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdserver.toRichAttributedText
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper

import javax.swing.Icon

/**
 * One instance serves one menu; the maps only grow here, so IDs handed out for root items and for
 * later expanded submenus stay resolvable while this object lives.
 */
class AltEnterMenu(private val session: ClientProjectSession, private val editor: Editor) {
    /**
     * Filled only for items converted from CachedIntentions, so only those items can be expanded
     * or supply a fix offset to preview.
     */
    private val itemsById = mutableMapOf<Int, IntentionActionWithTextCaching>()
    /**
     * Filled for every converted item, whether root, nested or option action; execute and preview
     * resolve intentions through this map.
     */
    private val actionsById = mutableMapOf<Int, IntentionAction>()

    /**
     * Returns a modal, interactive model whose items and handlers are already set; the lifetime
     * bounds only the expand-submenu subscription.
     */
    fun createModel(lifetime: Lifetime, cachedIntentions: CachedIntentions): RdPopupMenuModel {
        val menuModel = RdPopupMenuModel(
            emptyList(),
            RdDefaultPopupWindowContext(),
            null, isInteractive = true, isModal = true
        )

        // Items are converted before the handlers are wired, so the ID maps are populated by the
        // time any request can arrive.
        val rootItems = convertItems(cachedIntentions, session)
        menuModel.items.set(RdPopupMenuModelItems(rootItems, 0, 0))

        menuModel.executeItem.setSuspendPreserveClientId(this::executeItem)
        menuModel.previewItem.setSuspendPreserveClientId(this::previewItem)
        // Only non-null requests reach the handler; an ID missing from itemsById, such as an
        // option-action child, is logged and the request's submenu is left unset.
        menuModel.expandSubmenu.viewNotNull(lifetime) { _, req ->
            val foundItemToExpand = itemsById[req.expandedItem]
            if (foundItemToExpand != null) {
                LOG.debug("Processing expand item request for item ID ${req.expandedItem}")
                val submenu = RdPopupSubmenuModel(null, hasMnemonics = true, shouldShowIcons = true)
                // Each expand request converts the option actions again, so repeating an expand
                // yields items with new IDs while the earlier entries stay in the maps.
                val children = convertItems(foundItemToExpand.optionActions, session)
                submenu.items.set(RdPopupMenuModelItems(children, 0, 0))
                // Only execution is wired on submenus; no preview handler is set for their items.
                submenu.executeItem.setSuspendPreserveClientId(this::executeItem)
                submenu.isPrepared.set(true)
                req.submenu.set(submenu)
            } else {
                LOG.debug("Received expand item request for unknown item ${req.expandedItem}")
            }
        }
        // Marked prepared only after the items and every handler are in place.
        menuModel.isPrepared.set(true)

        return menuModel
    }

    /**
     * Returns true for an unknown ID or a dead lifetime, project or editor, and false when dumb
     * mode blocks the action or no PSI file is found. Otherwise it returns the result of
     * chooseActionAndInvoke.
     */
    private suspend fun executeItem(lifetime: Lifetime, itemId: Int): Boolean {
        val intention = actionsById[itemId] ?: return true

        // Hints are hidden before any check, so they disappear even when an early return follows.
        HintManager.getInstance().hideAllHints()

        if (lifetime.isNotAlive || session.project.isDisposed || editor.isDisposed) {
            return true
        }

        if (!DumbService.getInstance(session.project).isUsableInCurrentContext(intention)) {
            return false
        }

        // Waiting for committed documents makes the PSI file match the editor text before the
        // action runs on it.
        val file = constrainedReadAction(ReadConstraint.withDocumentsCommitted(session.project)) {
            PsiUtilBase.getPsiFileInEditor(editor, session.project)
        } ?: return false

        val feelLuckyUiHelper = BackendFeelLuckyUiHelper.getInstance(session.appSession)
        return feelLuckyUiHelper.executeWithUiInteractionMarker(IntentionActionFeelLuckyUiMarker.createToken(intention)) {
            // Once invocation starts, it runs in a non-cancelable section under a write-intent
            // read action, so cancellation cannot interrupt the chosen action.
            Cancellation.withNonCancelableSection().use {
                WriteIntentReadAction.compute<Boolean, Throwable> {
                    ShowIntentionActionsHandler.chooseActionAndInvoke(file, editor, intention, intention.text)
                }
            }
        }
    }

    /**
     * Mirrors executeItem's checks, but every failure path returns null instead of a flag.
     */
    private suspend fun previewItem(lifetime: Lifetime, itemId: Int): RdIntentionPreviewInfo? {
        val intention = actionsById[itemId] ?: return null

        HintManager.getInstance().hideAllHints()

        if (lifetime.isNotAlive || session.project.isDisposed || editor.isDisposed) {
            return null
        }

        if (!DumbService.getInstance(session.project).isUsableInCurrentContext(intention)) {
            return null
        }

        return constrainedReadAction(ReadConstraint.withDocumentsCommitted(session.project)) {
            val file = PsiUtilBase.getPsiFileInEditor(editor, session.project) ?: return@constrainedReadAction null

            // Items created from option actions have no itemsById entry, so they fall back to an
            // offset of -1.
            val fixOffset = itemsById[itemId]?.fixOffset ?: -1
            val previewInfo = IntentionPreviewComputable(session.project, intention, file, editor, fixOffset).call()
            val rdPreviewInfo = previewInfo.toRd()

            // A preview kind that toRd does not convert yields null, and that case is only traced.
            if (rdPreviewInfo == null) {
                if (LOG.isTraceEnabled) {
                    LOG.trace("Preview info is not supported: ${previewInfo::class.java.simpleName} [$previewInfo]")
                }
            }

            return@constrainedReadAction rdPreviewInfo
        }
    }

    /**
     * Every action in allActions that passes isSupported becomes a root item, carrying the cache's
     * icon for it and its category kind.
     */
    private fun convertItems(
        cachedIntentions: CachedIntentions,
        session: ClientProjectSession
    ): List<RdPopupMenuModelItem> {
        return cachedIntentions.allActions.filter {
            isSupported(it.action, session)
        }.map { intention ->
            convertItem(intention, cachedIntentions.getIcon(intention), getKind(cachedIntentions, intention), session)
        }
    }

    /**
     * The first matching category wins, in order: error fix, inspection fix, intention, gutter,
     * notification. For example, an action in both errorFixes and intentions is reported as
     * ErrorFix.
     */
    private fun getKind(
        cachedIntentions: CachedIntentions,
        action: IntentionActionWithTextCaching
    ): RdPopupMenuItemKind {
        return when {
            cachedIntentions.errorFixes.contains(action) -> RdPopupMenuItemKind.ErrorFix
            cachedIntentions.inspectionFixes.contains(action) -> RdPopupMenuItemKind.InspectionFix
            cachedIntentions.intentions.contains(action) -> RdPopupMenuItemKind.Intention
            cachedIntentions.gutters.contains(action) -> RdPopupMenuItemKind.Gutter
            cachedIntentions.notifications.contains(action) -> RdPopupMenuItemKind.Notification
            else -> RdPopupMenuItemKind.Other
        }
    }

    private fun convertItem(
        item: IntentionActionWithTextCaching,
        icon: Icon?,
        kind: RdPopupMenuItemKind,
        session: ClientProjectSession
    ): RdPopupMenuModelItem {
        // Each call takes a new ID, so the same cached action converted twice gets two IDs.
        val itemId = idCounter.incrementAndGet()
        itemsById[itemId] = item
        actionsById[itemId] = item.action

        // Option actions go in as children, so they are also built eagerly into submenuItems and
        // the item shows an expand marker.
        return doConvertItem(item.action, itemId, icon, item.optionActions, kind, session)
    }

    /**
     * Only intentions that are also AnAction instances can report an action ID; all others send
     * null.
     */
    private fun tryGetActionId(intention: IntentionAction): String? {
        return when (intention) {
            is AnAction -> ActionManager.getInstance().getId(intention)
            else -> null
        }
    }

    /**
     * Controller sessions keep every action, while other sessions drop RunInspectionIntention.
     */
    private fun isSupported(action: IntentionAction, projectSession: ClientProjectSession): Boolean {
        if (projectSession.isController) return true

        if (action is RunInspectionIntention) return false

        return true
    }

    /**
     * Overload for plain intention lists; these items get kind Other, no children and no itemsById
     * entry.
     */
    private fun convertItems(
        intentions: List<IntentionAction>,
        session: ClientProjectSession
    ): List<RdPopupMenuModelItem> {
        return intentions.filter {
            isSupported(it, session)
        }.map { intention ->
            convertItem(intention, emptyList(), session)
        }
    }

    private fun convertItem(
        intention: IntentionAction,
        children: List<IntentionAction>,
        session: ClientProjectSession
    ): RdPopupMenuModelItem {
        // The icon comes only from intentions implementing Iconable, requested with flags 0; all
        // others get none.
        val icon = (intention as? Iconable)?.getIcon(0)
        val itemId = idCounter.incrementAndGet()
        actionsById[itemId] = intention

        return doConvertItem(intention, itemId, icon, children, RdPopupMenuItemKind.Other, session)
    }

    /**
     * Shared builder for both overloads; children are converted recursively into submenuItems
     * through the list overload.
     */
    private fun doConvertItem(
        intention: IntentionAction,
        itemId: Int,
        icon: Icon?,
        children: List<IntentionAction>,
        kind: RdPopupMenuItemKind,
        session: ClientProjectSession
    ): RdPopupMenuModelItem {
        // Customization properties are sent only for CustomizableIntentionAction; all other
        // actions send null.
        val customizableProps =
            if (intention is CustomizableIntentionAction) RdCustomizableIntentionActionProperties(
                intention.isShowIcon, intention.isSelectable, intention.isShowSubmenu, intention.tooltipText
            ) else null

        // Of the shortcut set's string presentations, only the first is sent as the shortcut text.
        return RdPopupMenuModelItem(
            itemId,
            icon?.toModel(),
            toggleState = null,
            text = intention.text.toRichAttributedText(),
            shortcut = IntentionActionWithTextCaching.getShortcutSet(intention)?.getStringPresentation()
                ?.firstOrNull()?.toRichAttributedText(),
            actionId = tryGetActionId(intention),
            additionalText = null,
            hasSeparatorBefore = null,
            isMnemonicsAllowed = false,
            isShowMnemonics = true,
            showExpandSubmenu = children.isNotEmpty(),
            isSeparator = false,
            isSelectable = false,
            submenuItems = convertItems(children, session),
            rdKind = kind,
            priority = getPriority(intention),
            customizableIntentionActionProperties = customizableProps
        )
    }

    private fun getPriority(actionWithPriority: IntentionAction): RdPopupMenuItemPriority? {
        // Delegates are unwrapped first, so a wrapped PriorityAction still reports its priority.
        val action = IntentionActionDelegate.unwrap(actionWithPriority)

        if (action !is PriorityAction) {
            return null
        }

        // Each of the five priority levels maps one-to-one; actions without a priority return null
        // above.
        return when (action.priority) {
            PriorityAction.Priority.TOP -> RdPopupMenuItemPriority.TOP
            PriorityAction.Priority.HIGH -> RdPopupMenuItemPriority.HIGH
            PriorityAction.Priority.NORMAL -> RdPopupMenuItemPriority.NORMAL
            PriorityAction.Priority.LOW -> RdPopupMenuItemPriority.LOW
            PriorityAction.Priority.BOTTOM -> RdPopupMenuItemPriority.BOTTOM
        }
    }
}
