/*
 * Mirrors a Swing wizard list popup, a chain of ListPopupImpl/TreePopupImpl, as a protocol popup
 * model so a remote client can show it and act on it. getPopupContent builds the initial
 * StepPopupContent via createListPopupStepModel, which converts the JList into a tree grid and
 * maps each row through getPopupLine into a BeListPopupLine. A row's signal or expansion leads to
 * doAction and executeOrOpenChildPopup, which call the Swing step's onChosen. A final choice
 * cancels the popup and fires accept; any other result builds a child popup whose model becomes
 * the line's nextStep, recursively. The provider's finalRunnable is shared state that grows with
 * each final choice, and client key actions are replayed on the Swing popup.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.codeInsight.intention.IntentionActionDelegate
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeInsight.intention.impl.IntentionListStep
import com.intellij.icons.AllIcons
import com.intellij.lang.impl.modcommand.ModCommandActionWrapper
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.setSuspend
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.ui.popup.TreePopupStep
import com.intellij.ui.popup.ActionPopupStep
import com.intellij.ui.popup.WizardPopup
import com.intellij.ui.popup.async.AsyncPopupStep
import com.intellij.ui.popup.list.ListPopupImpl
import com.intellij.ui.popup.tree.TreePopupImpl
import com.intellij.util.FunctionUtil
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfoStringFileType
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeButtonStyle
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.GridOrientation
import com.jetbrains.rd.ide.model.BeAbstractPopupInputMapItem
import com.jetbrains.rd.ide.model.BeIntentionPopupLine
import com.jetbrains.rd.ide.model.BeListPopupLine
import com.jetbrains.rd.ide.model.BePopupContent
import com.jetbrains.rd.ide.model.DefaultPopupContent
import com.jetbrains.rd.ide.model.StepPopupContent
import com.jetbrains.rd.ide.model.WizardPopupContent
import com.jetbrains.rd.ui.bedsl.button
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.getBeGridElement
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.ui.bedsl.extensions.getExtended
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.ComponentConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.feelLuckUi.BeControlsFeelLuckyUiMarker
import com.jetbrains.rdserver.ui.intentions.toRd
import java.awt.Component
import java.awt.event.ActionEvent
import javax.swing.JComponent
import javax.swing.KeyStroke
import kotlin.math.min
import org.jetbrains.annotations.ApiStatus

open class BeWizardPopupContentProvider(private val session: ClientAppSession,
                                        private val initialPopup: ListPopup,
                                        private val childPopupBehavior: BeChildPopupBehavior
) : BePopupContentProvider(initialPopup.content) {
    /**
     * Sets closeOnEnter on the provider itself, not on settings. The initial finalRunnable only
     * cancels the Swing popup; executeOrOpenChildPopup later composes more work onto it.
     */
    override fun modifySettings(settings: BePopupSettings) {
        settings.requestFocus = true
        this.closeOnEnter = true
        settings.resizable = true
        settings.title = initialPopup.listStep.title?.let { label(it) }
        finalRunnable = Runnable {
            initialPopup.cancel()
        }
    }

    override fun getPopupContent(lifetime: Lifetime, content: JComponent?, trackOptions: TrackOptions, owner: Component?): BePopupContent {
        val initialPopup = initialPopup

        // createListPopupStepModel returns null when the popup is not a ListPopupImpl or has no
        // step; the client then gets an error control instead of a list.
        return when (val step = createListPopupStepModel(lifetime, initialPopup as? WizardPopup)) {
            null -> {
                DefaultPopupContent(ComponentConverter.errorControl(AllIcons.Toolbar.Unknown,
                    SplitBackendBundle.message("converters.convert.popup.error"), lifetime), null)
            }
            else -> getContent(lifetime, step)
        }
    }


    private fun addElement(
        line: BeListPopupLine,
        lifetime: Lifetime,
        step: PopupStep<Any>,
        currentPopup: WizardPopup,
        data: Any?,
    ) {
        // Expanding a line reaches doAction with isChildPopupOpened false, which runs onChosen
        // with finalChoice false and may open a child step; collapsing takes the branch that
        // leaves isExpanded false.
        line.isExpanded.advise(lifetime) {
            doAction(
                line,
                lifetime,
                currentPopup,
                isChildPopupOpened = !it,
                data = data,
            )
        }
        // In this mode, or when the step auto-selects, selection drives expansion, so selecting a
        // row with a substep opens its child without a click.
        if ((childPopupBehavior == BeChildPopupBehavior.ShowOnSelection || step.isAutoSelectionEnabled)
            && line.hasSubstep) {
            line.isSelected.flowInto(lifetime, line.isExpanded)
        }

        if (childPopupBehavior == BeChildPopupBehavior.ShowOnButtonClick) {
            // Toggling isExpanded is enough: its listener then runs the step or closes the child.
            descendantsOfType(line, BeButton::class.java).firstOrNull { it.style == BeButtonStyle.ICON && it.content.icon.value == AllIcons.Icons.Ide.MenuArrow.toModel()  }?.action?.click?.advise(lifetime) {
                // The arrow button is found by its ICON style and MenuArrow icon, the same test
                // getPopupLine uses to decide whether an arrow already exists.
                line.isExpanded.value = !line.isExpanded.value
            }
        }
    }

    private fun doAction(
        line: BeListPopupLine,
        lifetime: Lifetime,
        currentPopup: WizardPopup,
        isChildPopupOpened: Boolean,
        finalChoice: Boolean = false,
        data: Any?,
    ) {
        // Called from the isExpanded listener with finalChoice false and from the line signal with
        // finalChoice true.
        if (!isChildPopupOpened) {
            executeOrOpenChildPopup(line, lifetime, currentPopup, finalChoice, data)
        } else {
            line.isExpanded.value = false
        }
    }

    private fun executeOrOpenChildPopup(
        line: BeListPopupLine,
        lifetime: Lifetime,
        currentPopup: WizardPopup,
        finalChoice: Boolean,
        data: Any?,
    ) {
        // onChosen decides the outcome. FINAL_CHOICE ends the wizard, an AsyncPopupStep delivers
        // the next step later, and any other value is used as the next step directly.
        when (val next = currentPopup.step?.onChosen(data, finalChoice)) {
            PopupStep.FINAL_CHOICE -> {
                // The Swing popup takes over the step's own finalRunnable. The provider's
                // finalRunnable gets a cancel of this popup composed with whatever it already held
                // before accept is fired.
                currentPopup.finalRunnable = currentPopup.step.finalRunnable
                finalRunnable = FunctionUtil.composeRunnables(Runnable {
                    val instance = Logger.getInstance(BeWizardPopupContentProvider::class.java)
                    instance.trace("Cancel popup $currentPopup")
                    currentPopup.cancel()
                }, finalRunnable)
                accept.fire(Unit)
            }
            is AsyncPopupStep<*> -> {
                val promise = next.promise
                // The promise may resolve after the line's lifetime has ended; in that case the
                // result is dropped so no child is attached to a model that is gone.
                promise.onSuccess { next ->
                    if (lifetime.isNotAlive) {
                        return@onSuccess
                    }
                    @Suppress("UNCHECKED_CAST")
                    openChildPopup(currentPopup, next as PopupStep<Any>, data, lifetime, line)
                }
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                openChildPopup(currentPopup, next as PopupStep<Any>, data, lifetime, line)
            }
        }
    }

    private fun openChildPopup(
        currentPopup: WizardPopup,
        nextStep: PopupStep<Any>,
        data: Any?,
        lifetime: Lifetime,
        line: BeListPopupLine,
    ) {
        // A null result, meaning the parent is not a ListPopupImpl, leaves the line with no next
        // step. Otherwise the child model is published on the line and marked loaded at once.
        val nextPopup = createPopup(currentPopup, nextStep, data) ?: return
        createListPopupStepModel(lifetime, nextPopup)?.let {
            line.nextStep.set(it)
            it.loaded.set(true)
        }
    }

    private fun createPopup(parent: WizardPopup, step: PopupStep<Any>, parentValue: Any?): WizardPopup? {
        // Only list popups can parent a child here, because the project is taken from
        // ListPopupImpl.
        if (parent !is ListPopupImpl) {
            return null
        }
        val project = parent.project

        // Steps other than list or tree steps are rejected with an IllegalArgumentException that
        // names the step class.
        @Suppress("UNCHECKED_CAST")
        return when (step) {
            is ListPopupStep<*> -> ListPopupImpl(project, parent, step as ListPopupStep<Any>, parentValue)
            is TreePopupStep<*> -> TreePopupImpl(project, parent, step as TreePopupStep<Any>, parentValue)
            else -> throw IllegalArgumentException(step.javaClass.toString())
        }
    }

    private fun createListPopupStepModel(lifetime: Lifetime, currentPopup: WizardPopup?): StepPopupContent? {
        val listPopup = (currentPopup as? ListPopupImpl) ?: return null

        @Suppress("UNCHECKED_CAST")
        val step = listPopup.step as PopupStep<Any>? ?: return null
        // The TREE_GRID conversion context makes the JList convert into a BeTreeGrid, whose
        // fakeRoot children are the rows read below.
        val trackOptions = TrackOptions(session, false, null, null, false, conversionContext = BeConversionContext.TREE_GRID)
        val jbList = listPopup.list

        val jListModel = jbList.toBeModel(trackOptions, lifetime)

        val model = getStepContent(step)
        // Never more rows than items. For example, a visibleRowCount of 15 with 4 items gives 4.
        model.visibleRowsCount.set(min(jbList.visibleRowCount, jbList.model.size))

        val treeGrid = descendantsOfType(jListModel, BeTreeGrid::class.java).firstOrNull()
        // flowInto keeps model.items in step with the grid's rows, mapping each row through
        // getPopupLine as rows appear.
        treeGrid?.fakeRoot?.children?.flowInto(lifetime, model.items) {
            getPopupLine(it, step, lifetime, listPopup)
        }

        // loaded is set through the protocol scheduler queue rather than inline, so it is sent
        // after the code above has run.
        session.getProtocol().scheduler.queue {
            model.loaded.set(true)
        }

        model.isSearchEnabled.set(step.isSpeedSearchEnabled)
        model.isMnemonicEnabled.set(step.isMnemonicsNavigationEnabled)



        return model
    }

    private fun getPopupLine(line: BeTreeGridLine, step: PopupStep<Any>, lifetime: Lifetime, currentPopup: WizardPopup): BeListPopupLine {
        // The list converter stores each row's value under this key. Rows without a value become
        // plain lines with no substep, preview or handlers.
        val data = line.getExtended<Any>("JListConverter.ListRowData")
        var columnElements = line.columnElements

        if (data == null) return getLine(false, columnElements, data)

        val hasSubstep = step.hasSubstep(data)
        // An arrow button already present in the row means no extra arrow needs to be added.
        val actionPerformedButton = descendantsOfType(line, BeButton::class.java).firstOrNull { it.style == BeButtonStyle.ICON && it.content.icon.value == AllIcons.Icons.Ide.MenuArrow.toModel()  }

        // Rows with a substep but no arrow get one. The last column is replaced by a horizontal
        // grid holding the old content, filled, with an arrow button next to it.
        if (actionPerformedButton == null && hasSubstep) {
            val grid = columnElements.lastOrNull() as? BeGrid
            // vertical alignment with separator
            val gridWithSeparator = grid != null && grid.orientation == GridOrientation.Vertical
            // For a vertical grid, which the code aligns with a separator, the last item inside
            // the grid is wrapped. Otherwise the last column element itself is wrapped.
            val previousElement = if (gridWithSeparator) {
                grid?.items?.valueOrNull
                    ?.lastOrNull()
                    ?.content
            }
            else {
                columnElements.lastOrNull()
            }

            val lastElement = horizontalGrid {
                column(BeSizingType.Fill) {
                     // If there is nothing to wrap, a placeholder label takes its place.
                     previousElement ?: label("Loading..")
                }
                column {
                    button(AllIcons.Icons.Ide.MenuArrow.toModel(), lifetime, "") { }
                }
            }

            columnElements = columnElements.toMutableList().apply {
                if (gridWithSeparator) {
                    // In the separator case the grid's own item list is rewritten in place, so
                    // columnElements keeps the same grid object.
                    grid?.items?.set((grid.items.valueOrNull
                        ?.toMutableList() ?: mutableListOf())
                        .apply {
                            removeLastOrNull()
                            add(getBeGridElement(lastElement, sizingType = BeSizingType.Fill))
                        })
                } else {
                    if (previousElement != null) {
                        remove(previousElement)
                    }
                    add(lastElement)
                }
            }
        }
        val popupLine = getLine(
            hasSubstep,
            columnElements,
            data
        )
        // Preview is attached before handlers, and only lines that getLine made intention lines
        // receive one.
        setPreview(currentPopup, popupLine, data)

        if (hasSubstep) {
            addElement(popupLine, lifetime, step, currentPopup, data)
        }
        // Lines with no mnemonic filter get an empty mnemonic string.
        popupLine.mnemonicString.set(step.mnemonicNavigationFilter?.getMnemonicString(data).orEmpty())

        // The signal is the activation of the line, which runs the step with finalChoice true.
        popupLine.signal.advise(lifetime) {
            // Action popup steps are executed without the UI interaction marker
            val feelLuckyUiHelper = BackendFeelLuckyUiHelper.getInstance(session)
            // Every step except ActionPopupStep runs inside the UI interaction marker. Action
            // popup steps are executed directly.
            val marker = if (step is ActionPopupStep) null else BeControlsFeelLuckyUiMarker()

            if (marker != null) {
                feelLuckyUiHelper.tryExecuteWithUiInteractionMarker(marker) {
                    doAction(popupLine, lifetime, currentPopup, false, true, data)
                }
            } else {
                this.doAction(popupLine, lifetime, currentPopup, false, true, data)
            }
        }
        return popupLine
    }


    @ApiStatus.Experimental
    protected open fun setPreview(currentPopup: WizardPopup, popupLine: BeListPopupLine, data: Any) {
        val currentStep = currentPopup.step
        if (popupLine is BeIntentionPopupLine && currentStep is IntentionListStep) {
            if (data is IntentionActionWithTextCaching && IntentionActionDelegate.unwrap(data.action.asIntention()) is ModCommandActionWrapper) {
                popupLine.previewItem.setSuspend { _, _ ->
                    readAction {
                        lazy {
                            val name = currentStep.psiFile.fileType.name
                            val info = currentStep.calculateIntentionPreview(data.action, data.fixOffset).toRd()
                            RdIntentionPreviewInfoStringFileType(name, info)
                        }.value
                    }
                }
            }
        }
    }

    protected open fun getContent(lifetime: Lifetime, step: StepPopupContent): BePopupContent {
        // Client key actions and selection changes are wired only when the initial popup is a
        // ListPopupImpl. The input map is sent for any WizardPopup and is empty otherwise.
        val initialPopup = initialPopup

        val currentPopup = initialPopup as? WizardPopup

        val inputMap = currentPopup?.let { collectInputMap(it) }.orEmpty()
        val content = WizardPopupContent(step, inputMap)

        if(currentPopup is ListPopupImpl) {
            content.invokeAction.advise(lifetime) { invokeAction(currentPopup, it.actionName, it.speedSearchActive) }
            // A client selection index is applied straight to the Swing list, keeping the backend
            // selection in step for actions that read it.
            content.selectedValueChanged.advise(lifetime) { selectedIndex ->
                currentPopup.list.selectedIndex = selectedIndex
            }
        }
        return content
    }

    private fun collectInputMap(currentPopup: WizardPopup): List<BeAbstractPopupInputMapItem> {
        // Each key is looked up again as a KeyStroke rebuilt from its code and modifiers. Bindings
        // whose value is not a String action name are left out.
        val keyStrokes = currentPopup.ownInputMap.keys()
        return keyStrokes.mapNotNull { keyStroke ->
            val keyCode = KeyStroke.getKeyStroke(keyStroke.keyCode, keyStroke.modifiers)
            val actionName = (currentPopup.ownInputMap[keyCode] as? String) ?: return@mapNotNull null
            BeAbstractPopupInputMapItem(keyStroke.keyCode, keyStroke.modifiers, actionName)
        }
    }

    private fun invokeAction(currentPopup: WizardPopup, localActionName: String, speedSearchActive: Boolean) {
        // Runs under WriteIntentReadAction on the Swing popup, so the action behaves as if invoked
        // locally.
        WriteIntentReadAction.run(Runnable {
            // Speed search is synced to the client's state first. A non-empty pattern turns it on
            // and an empty pattern turns it off, so actions that depend on speed search act as the
            // client expects.
            if (speedSearchActive != currentPopup.speedSearch.isActive) {
                currentPopup.speedSearch.updatePattern(if (speedSearchActive) "a" else "")
            }
            val action = currentPopup.ownActionMap[localActionName]
            // The popup itself is the event source, with id 0 and an empty command.
            action.actionPerformed(ActionEvent(currentPopup , 0, ""))
        })
    }

    protected open fun getStepContent(step: PopupStep<Any>): StepPopupContent  {
        // A null step title becomes an empty string.
        return StepPopupContent(step.title.orEmpty())
    }

    protected open fun getLine(hasSubstep: Boolean, columnElements: List<BeControl>, data : Any?): BeListPopupLine   {
        // The same ModCommandActionWrapper test as in setPreview picks BeIntentionPopupLine, which
        // is the only line type setPreview fills.
        return if (data is IntentionActionWithTextCaching
            && IntentionActionDelegate.unwrap(data.action.asIntention()) is ModCommandActionWrapper) {
            BeIntentionPopupLine(hasSubstep, columnElements)
        } else {
            BeListPopupLine(hasSubstep, columnElements)
        }
    }
}
