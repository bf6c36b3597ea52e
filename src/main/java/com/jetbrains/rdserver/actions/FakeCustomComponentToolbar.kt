/*
 * Gives a Swing panel the ActionToolbar interface while supporting only identity queries: it
 * returns itself as the component, the place it was built with, and whatever data context is
 * currently stored. Every layout, sizing, update, secondary-action and action-list member throws
 * UnsupportedOperationException, so callers may use it only where the toolbar is asked for its
 * place, component or data context.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.toolbarLayout.ToolbarLayoutStrategy
import java.awt.Dimension
import java.util.concurrent.Future
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel

class FakeCustomComponentToolbar(private val place: String, @Volatile var dataContext: DataContext)
    : JPanel(), ActionToolbar {

    /**
     * The panel itself serves as the toolbar's component, so adding it to a hierarchy and passing
     * it as the toolbar refer to the same object.
     */
    public override fun getComponent(): JComponent {
        return this
    }

    public override fun getPlace(): String {
        return place
    }

    public override fun getToolbarDataContext(): DataContext {
        return dataContext
    }

    /**
     * These setters declare Nothing as their return type, which Kotlin accepts for an override of
     * a Unit method because the body never completes normally.
     */
    public override fun setLayoutPolicy(layoutPolicy: Int): Nothing {
        throw UnsupportedOperationException()
    }

    public override fun getLayoutStrategy(): ToolbarLayoutStrategy {
        throw UnsupportedOperationException()
    }

    public override fun setLayoutStrategy(strategy: ToolbarLayoutStrategy): Nothing {
        throw UnsupportedOperationException()
    }

    public override fun adjustTheSameSize(value: Boolean): Nothing {
        throw UnsupportedOperationException()
    }

    public override fun setMinimumButtonSize(size: Dimension): Nothing {
        throw UnsupportedOperationException()
    }

    public override fun getMinimumButtonSize(): Dimension {
        throw UnsupportedOperationException()
    }

    public override fun setOrientation(orientation: Int): Nothing {
        throw UnsupportedOperationException()
    }

    public override fun getOrientation(): Int {
        throw UnsupportedOperationException()
    }

    public override fun getMaxButtonHeight(): Int {
        throw UnsupportedOperationException()
    }

    public override fun updateActionsImmediately(): Nothing {
        throw UnsupportedOperationException()
    }

    /**
     * No future is ever produced; a caller asking for an asynchronous update gets the exception at
     * the call, not from a future.
     */
    public override fun updateActionsAsync(): Future<*> {
        throw UnsupportedOperationException()
    }

    public override fun hasVisibleActions(): Boolean {
        throw UnsupportedOperationException()
    }

    public override fun getTargetComponent(): JComponent? {
        throw UnsupportedOperationException()
    }

    public override fun setTargetComponent(component: JComponent?): Nothing {
        throw UnsupportedOperationException()
    }

    public override fun setReservePlaceAutoPopupIcon(reserve: Boolean): Nothing {
        throw UnsupportedOperationException()
    }

    public override fun isReservePlaceAutoPopupIcon(): Boolean {
        throw UnsupportedOperationException()
    }

    public override fun setSecondaryActionsTooltip(secondaryActionsTooltip: String): Nothing {
        throw UnsupportedOperationException()
    }

    public override fun setSecondaryActionsShortcut(secondaryActionsShortcut: String): Nothing {
        throw UnsupportedOperationException()
    }

    public override fun setSecondaryActionsIcon(icon: Icon?): Nothing {
        throw UnsupportedOperationException()
    }

    public override fun setSecondaryActionsIcon(icon: Icon?, hideDropdownIcon: Boolean): Nothing {
        throw UnsupportedOperationException()
    }

    public override fun setLayoutSecondaryActions(layoutSecondaryActions: Boolean): Nothing {
        throw UnsupportedOperationException()
    }

    /**
     * Neither a group nor a list of actions is held by this class, so both queries throw as well.
     */
    public override fun getActionGroup(): ActionGroup {
        throw UnsupportedOperationException()
    }

    public override fun getActions(): List<AnAction> {
        throw UnsupportedOperationException()
    }

    public override fun setMiniMode(minimalMode: Boolean): Nothing {
        throw UnsupportedOperationException()
    }
}
