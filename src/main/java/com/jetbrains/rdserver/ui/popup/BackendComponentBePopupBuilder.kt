/*
 * Wraps a platform ComponentPopupBuilder so that each setter is forwarded to the wrapped builder
 * and most are also recorded in a BePopupSettings bound to the client session. Each setter returns
 * the wrapper itself, so chained calls keep filling both configurations. Some setters, such as
 * setAdvertiser, setAlpha and setCancelButton, only forward, so their values never reach the
 * settings. createPopup then picks the popup: a BackendBeAbstractPopup built from the settings,
 * the wrapped builder's own popup, or a BackendFakeAbstractPopup that never shows.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.application.impl.LaterInvocator
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.ActiveIcon
import com.intellij.openapi.ui.popup.ComponentPopupBuilder
import com.intellij.openapi.ui.popup.IconButton
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.MaskProvider
import com.intellij.openapi.ui.popup.MouseChecker
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.ActiveComponent
import com.intellij.ui.popup.AbstractPopup
import com.intellij.ui.popup.ComponentPopupBuilderImpl
import com.intellij.util.BooleanFunction
import com.intellij.util.Processor
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.feelLuckUi.PopupShowOption
import com.jetbrains.rdserver.ui.popup.settings.BeLuxPopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings

import java.awt.Component
import java.awt.Dimension
import java.awt.event.ActionListener
import java.awt.event.KeyEvent

import javax.swing.JComponent
import javax.swing.KeyStroke
import javax.swing.SwingConstants

/**
 * The component is the popup content handed to whichever content provider createPopup picks.
 * preferableFocusComponent is read only by the BeLuxPopupContentProvider branch. A non-null
 * reflectionHandler makes createPopup always build a BackendBeAbstractPopup, without consulting
 * the show option.
 */
internal class BackendComponentBePopupBuilder(
    private val component: JComponent,
    session: ClientAppSession,
    private val originalComponentPopupBuilder: ComponentPopupBuilder,
    private val preferableFocusComponent: JComponent?,
    private val reflectionHandler: BackendBePopupReflectionHandler? = null
) : ComponentPopupBuilder {

    /**
     * The session is kept only inside these settings; createPopup reads it back through
     * settings.session to look up the per-session BackendFeelLuckyUiHelper.
     */
    private val settings = BePopupSettings(session)

    override fun setCancelOnOtherWindowOpen(cancelOnWindow: Boolean): ComponentPopupBuilder {
        originalComponentPopupBuilder.setCancelOnOtherWindowOpen(cancelOnWindow)

        settings.cancelOnOtherWindowOpen = cancelOnWindow

        // Returning this rather than the wrapped builder's result matters: if a chained call
        // continued on the wrapped builder, later setters would bypass the settings, and the Be
        // popup would miss those values.
        return this
    }

    override fun setCancelOnClickOutside(cancel: Boolean): ComponentPopupBuilder {
        originalComponentPopupBuilder.setCancelOnClickOutside(cancel)

        settings.cancelOnClickOutside = cancel

        return this
    }

    override fun setCancelOnWindowDeactivation(cancelOnWindowDeactivation: Boolean): ComponentPopupBuilder {
        originalComponentPopupBuilder.setCancelOnWindowDeactivation(cancelOnWindowDeactivation)

        settings.cancelOnWindowDeactivation = cancelOnWindowDeactivation

        return this
    }

    override fun setCancelCallback(shouldProceed: Computable<Boolean>): ComponentPopupBuilder {
        originalComponentPopupBuilder.setCancelCallback(shouldProceed)

        settings.cancelCallback = shouldProceed

        return this
    }

    override fun setCancelKeyEnabled(enabled: Boolean): ComponentPopupBuilder {
        originalComponentPopupBuilder.setCancelKeyEnabled(enabled)

        settings.cancelKeyEnabled = enabled

        return this
    }

    override fun setResizable(forceResizable: Boolean): ComponentPopupBuilder {
        originalComponentPopupBuilder.setResizable(forceResizable)

        settings.resizable = forceResizable

        return this
    }

    override fun setTitle(title: String?): ComponentPopupBuilder {
        originalComponentPopupBuilder.setTitle(title)

        settings.setTitle(title)

        return this
    }

    override fun setAdText(text: String?): ComponentPopupBuilder {
        originalComponentPopupBuilder.setAdText(text)

        // The text is forwarded here once; the two-argument overload only records it in the
        // settings, so the wrapped builder is not called twice.
        return setAdText(text, SwingConstants.LEFT)
    }

    override fun setSettingButtons(button: Component): ComponentPopupBuilder {
        originalComponentPopupBuilder.setSettingButtons(button)

        // The settings buttons become the left toolbar component, while setCommandButton fills the
        // right one.
        settings.leftToolbarComponent = button

        return this
    }

    override fun setModalContext(modal: Boolean): ComponentPopupBuilder {
        originalComponentPopupBuilder.setModalContext(modal)

        settings.isModal = modal

        return this
    }

    override fun setMovable(forceMovable: Boolean): ComponentPopupBuilder {
        originalComponentPopupBuilder.setMovable(forceMovable)

        settings.movable = forceMovable
        return this
    }

    override fun setFocusable(focusable: Boolean): ComponentPopupBuilder {
        originalComponentPopupBuilder.setFocusable(focusable)

        settings.focusable = focusable
        return this
    }

    override fun setRequestFocus(requestFocus: Boolean): ComponentPopupBuilder {
        originalComponentPopupBuilder.setRequestFocus(requestFocus)

        settings.requestFocus = requestFocus
        return this
    }

    override fun setCouldPin(callback: Processor<in JBPopup>?): ComponentPopupBuilder {
        originalComponentPopupBuilder.setCouldPin(callback)

        settings.pinCallback = callback
        return this
    }

    override fun setMinSize(minSize: Dimension?): ComponentPopupBuilder {
        originalComponentPopupBuilder.setMinSize(minSize)

        settings.minimumSize = minSize
        return this
    }

    override fun setStretchToOwnerWidth(stretchToOwnerWidth: Boolean): ComponentPopupBuilder {
        originalComponentPopupBuilder.setStretchToOwnerWidth(stretchToOwnerWidth)

        settings.stretchToOwnerWidth = stretchToOwnerWidth
        return this
    }

    override fun setStretchToOwnerHeight(stretchToOwnerHeight: Boolean): ComponentPopupBuilder {
        originalComponentPopupBuilder.setStretchToOwnerHeight(stretchToOwnerHeight)

        settings.stretchToOwnerHeight = stretchToOwnerHeight
        return this
    }

    override fun setDimensionServiceKey(project: Project?, key: String?, useForXYLocation: Boolean): ComponentPopupBuilder {
        originalComponentPopupBuilder.setDimensionServiceKey(project, key, useForXYLocation)

        // The project is forwarded but not stored; the settings keep only the key and the location
        // flag.
        settings.dimensionServiceKey = key
        settings.useKeyForXYLocation = useForXYLocation
        return this
    }

    override fun setKeyEventHandler(handler: BooleanFunction<in KeyEvent>): ComponentPopupBuilder {
        originalComponentPopupBuilder.setKeyEventHandler(handler)

        settings.keyEventHandler = handler
        return this
    }

    override fun setCommandButton(commandButton: ActiveComponent): ComponentPopupBuilder {
        originalComponentPopupBuilder.setCommandButton(commandButton)

        settings.rightToolbarComponent = commandButton
        return this
    }

    override fun setKeyboardActions(keyboardActions: List<Pair<ActionListener, KeyStroke>>): ComponentPopupBuilder {
        originalComponentPopupBuilder.setKeyboardActions(keyboardActions)

        settings.keyBoardActions = keyboardActions
        return this
    }

    override fun addListener(listener: JBPopupListener): ComponentPopupBuilder {
        originalComponentPopupBuilder.addListener(listener)

        // Listeners accumulate in the settings rather than replacing one another, mirroring
        // addListener on the wrapped builder.
        settings.popupListeners.add(listener)
        return this
    }

    override fun setOkHandler(okHandler: Runnable?): ComponentPopupBuilder {
        originalComponentPopupBuilder.setOkHandler(okHandler)

        settings.okHandler = okHandler
        return this
    }

    /**
     * The choice runs in a fixed order: a reflection handler wins outright; otherwise the
     * per-session show option decides, with FallbackToDefault further gated by a registry flag and
     * the modal state.
     */
    override fun createPopup(): JBPopup {
        if (reflectionHandler != null) {
            // The cast requires the wrapped builder to be a ComponentPopupBuilderImpl, otherwise a
            // ClassCastException is thrown. The lambda supplies the AbstractPopup instance that
            // the wrapped builder creates the popup from.
            return (originalComponentPopupBuilder as ComponentPopupBuilderImpl).createPopup {
                BackendBeAbstractPopup(settings, BePopupContentProvider(component), reflectionHandler)
            }
        }

        // Asked only when there is no reflection handler, so that path never depends on the
        // helper's answer.
        val popupShowOption = BackendFeelLuckyUiHelper.getInstance(settings.session).mayShowPopup()

        // Only FallbackToDefault can return the wrapped builder's plain popup, and only if the lux
        // registry flag is off or a modal context is active. For example, FallbackToDefault with
        // the flag on and no modal context skips this return and reaches the lux provider branch
        // below. ConvertAndShow and Forbid always fall through.
        if (popupShowOption == PopupShowOption.FallbackToDefault && (!Registry.`is`("remoteDev.popups.lux") || LaterInvocator.isInModalContext())) {
            return originalComponentPopupBuilder.createPopup()
        }

        return (originalComponentPopupBuilder as ComponentPopupBuilderImpl).createPopup {
            when (popupShowOption) {
                PopupShowOption.ConvertAndShow ->
                    BackendBeAbstractPopup(settings, BePopupContentProvider(component))
                // A Forbid option still yields a popup object, so callers get a non-null JBPopup;
                // its beforeShow returns false, so it never appears.
                PopupShowOption.Forbid ->
                    BackendFakeAbstractPopup()
                PopupShowOption.FallbackToDefault ->
                    BackendBeAbstractPopup(settings, BeLuxPopupContentProvider(component, preferableFocusComponent))
            }
        }
    }

    override fun setLocateByContent(byContent: Boolean): ComponentPopupBuilder {
        originalComponentPopupBuilder.setLocateByContent(byContent)

        // Locating by content is recorded as ignoring the header size when the popup is
        // positioned.
        settings.ignoreHeaderSizeInPositioning = byContent
        return this
    }

    /**
     * Unlike the other setters, this overload does not forward to the wrapped builder. A direct
     * call sets the ad text only in the settings.
     */
    fun setAdText(text: String?, textAlignment: Int): ComponentPopupBuilder {
        // textAlignment is not passed on to the settings
        settings.adText = text
        return this
    }

    /**
     * This setter and most of those below only forward. setTitleIcon is the one exception, since
     * it also records the icon in the settings.
     */
    override fun setAdvertiser(advertiser: JComponent?): ComponentPopupBuilder {
        originalComponentPopupBuilder.setAdvertiser(advertiser)

        return this
    }

    override fun setShowBorder(show: Boolean): ComponentPopupBuilder {
        originalComponentPopupBuilder.setShowBorder(show)

        return this
    }

    override fun setFocusOwners(focusOwners: Array<Component>): ComponentPopupBuilder {
        originalComponentPopupBuilder.setFocusOwners(focusOwners)

        return this
    }

    override fun addUserData(`object`: Any?): ComponentPopupBuilder {
        originalComponentPopupBuilder.addUserData(`object`)

        return this
    }

    override fun setMayBeParent(mayBeParent: Boolean): ComponentPopupBuilder {
        originalComponentPopupBuilder.setMayBeParent(mayBeParent)

        return this
    }

    override fun setBelongsToGlobalPopupStack(isInStack: Boolean): ComponentPopupBuilder {
        originalComponentPopupBuilder.setBelongsToGlobalPopupStack(isInStack)

        return this
    }

    override fun setAlpha(alpha: Float): ComponentPopupBuilder {
        originalComponentPopupBuilder.setAlpha(alpha)

        return this
    }

    override fun setProject(project: Project?): ComponentPopupBuilder {
        originalComponentPopupBuilder.setProject(project)

        return this
    }

    override fun setNormalWindowLevel(b: Boolean): ComponentPopupBuilder {
        originalComponentPopupBuilder.setNormalWindowLevel(b)

        return this
    }

    override fun setHeaderAlwaysFocusable(b: Boolean): ComponentPopupBuilder {
        originalComponentPopupBuilder.setHeaderAlwaysFocusable(b)

        return this
    }

    override fun setRequestFocusCondition(project: Project, condition: Condition<in Project>): ComponentPopupBuilder {
        originalComponentPopupBuilder.setRequestFocusCondition(project, condition)

        return this
    }

    override fun setShowShadow(show: Boolean): ComponentPopupBuilder {
        originalComponentPopupBuilder.setShowShadow(show)

        return this
    }

    override fun setMaskProvider(maskProvider: MaskProvider?): ComponentPopupBuilder {
        originalComponentPopupBuilder.setMaskProvider(maskProvider)

        return this
    }

    override fun setCancelOnMouseOutCallback(shouldCancel: MouseChecker): ComponentPopupBuilder {
        originalComponentPopupBuilder.setCancelOnMouseOutCallback(shouldCancel)

        return this
    }

    /**
     * The title icon is the only value in this trailing group that reaches the settings.
     */
    override fun setTitleIcon(icon: ActiveIcon): ComponentPopupBuilder {
        originalComponentPopupBuilder.setTitleIcon(icon)

        settings.titleIcon = icon

        return this
    }

    override fun setCancelButton(cancelButton: IconButton): ComponentPopupBuilder {
        originalComponentPopupBuilder.setCancelButton(cancelButton)

        return this
    }

    override fun setLocateWithinScreenBounds(within: Boolean): ComponentPopupBuilder {
        originalComponentPopupBuilder.setLocateWithinScreenBounds(within)

        return this
    }
}
