/*
 * Shows a balloon on the backend by turning its Swing content into a BeBalloon model and putting
 * it into a per-session map, where the client side renders it. show() runs its guards and fires
 * beforeShown. It then converts the content under a nested lifetime and works out a position
 * context. Next it subscribes to the client's hide signal and to removal from the map, and finally
 * inserts the model and asks for a layout. Every hide path goes through hideAndDispose, which runs
 * its work only while the lifetime is alive. It ends the lifetime, notifies the popup listeners,
 * removes the map entry and disposes the balloon.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.ide.DataManager
import com.intellij.ide.ui.ShowingContainer
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonListener
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.impl.status.InfoAndProgressPanel
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.ui.PositionTracker
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.rd.ide.model.BeBalloon
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorGutterContext
import com.jetbrains.rd.platform.util.project
import com.jetbrains.rd.protocol.PermittedModalityProtocolEntities
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.ui.BeBackendContextProvider
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings

import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.ActionListener
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

import javax.swing.JComponent
import javax.swing.JLayeredPane

class RdBalloon(private val session: ClientAppSession, private val settings: RdBalloonSettings) : Balloon {
    /**
     * Map shared by all balloons of the session, keyed by balloonRdMapId; adding or removing an
     * entry is what publishes or withdraws a balloon.
     */
    private val beBalloons = BackendPopupModelHost.getInstance(session).uiModel.beBalloons
    /**
     * Nested in the model host's lifetime, so the balloon also dies with the host; its liveness
     * doubles as the disposed flag checked by hideAndDispose and isDisposed.
     */
    private val lifetimeDefinition = BackendPopupModelHost.getInstance(session).defineNestedLifetime()
    private val lifetime = lifetimeDefinition.lifetime
    /**
     * Taken from a counter shared by every instance, so the first balloon created gets 1, the next
     * 2, and so on.
     */
    private val balloonRdMapId = idCounter.incrementAndGet()
    /**
     * A copy-on-write set lets listeners be added while a fire loop is iterating, and drops
     * duplicate registrations.
     */
    private val myPopupListeners: MutableCollection<JBPopupListener> = CopyOnWriteArraySet()
    /**
     * Stays null until show() gets past its guards, so revalidate() before that does nothing.
     */
    private var balloonBeModel: BeBalloon? = null
    private var myOnClickListener: ActionListener? = null
    /**
     * Set only after all guards pass, which blocks a second show(); cleared again by
     * hideAndDispose.
     */
    private var isShown = false
    private var showingContainer: ShowingContainer? = null

    override fun show(target: RelativePoint?, preferredPosition: Balloon.Position?) {
        this.show(PositionTracker.Static(target), preferredPosition)
    }

    override fun show(pane: JLayeredPane?) {
        // Anchors the balloon at the pane's top-left corner; a null pane throws here.
        show(RelativePoint(pane!!, Point(0, 0)), Balloon.Position.above)
    }

    override fun showInCenterOf(component: JComponent?) {
        val size = component!!.size
        // The point is the component's center, e.g. a 200x100 component gives (100, 50).
        show(RelativePoint(component, Point(size.width / 2, size.height / 2)), Balloon.Position.above)
    }

    override fun show(tracker: PositionTracker<Balloon>?, preferredPosition: Balloon.Position?) {
        logger.trace("called show() method")
        // The guards run in order and each returns before any listener fires or any state changes,
        // so a rejected call leaves the balloon unshown and reusable.
        if (settings.content.getClientProperty(InfoAndProgressPanel.FAKE_BALLOON) != null) {
            logger.trace("abort showing: fake balloon shouldn't be shown")
            return
        }
        if (settings.content.getClientProperty(NotificationsManagerImpl.NOTIFICATION_BALLOON_FLAG) != null) {
            logger.trace("abort showing: notification balloon shouldn't be shown")
            return
        }
        if (isShown) {
            logger.trace("abort showing: balloon has been already shown")
            return
        }

        // A null tracker is allowed; it only skips the visibility check and leaves project and
        // position context unset.
        val trackerComponent = tracker?.component
        if (trackerComponent != null && !trackerComponent.isVisible) {
            logger.trace("abort showing: parent component is hidden")
            return
        }

        // Listeners hear beforeShown only once every guard has passed.
        fireBeforeShown()

        isShown = true

        // The project comes from the tracker component's data context; without a component, null
        // is passed to ShowingContainer.getInstance.
        val project = if (trackerComponent != null) {
            val dataContext = DataManager.getInstance().getDataContext(trackerComponent)
            dataContext.project
        } else {
            null
        }
        showingContainer = ShowingContainer.getInstance(project)
        // The content is removed from this container again in hideAndDispose.
        showingContainer?.add(settings.content)

        // Conversion is bound to this balloon's lifetime, so tracking of the Swing content stops
        // when the lifetime is terminated.
        val content = settings.content.toBeModel(
            TrackOptions(
                session,
                context = BeConversionContext.POPUP
            ),
            this.lifetime
        ).let(::BeBehaviorControl)

        val newBeBalloon = BeBalloon(content, settings.toBeModel())

        // The context is filled in before the model enters the map, so it is already set when the
        // entry is added.
        enrichContext(newBeBalloon, tracker, preferredPosition)

        PermittedModalityProtocolEntities.getInstance()
            .setModalityForPumping(lifetime, newBeBalloon, ModalityState.current())

        balloonBeModel = newBeBalloon

        // The client's hide signal carries the ok flag that goes to onClosed listeners.
        newBeBalloon.hideWithResult.advise(this.lifetime) {
            logger.trace { "handle hideWithResult signal, come from thin client. result=$it" }
            hideAndDispose(it)
        }

        // Removal of this balloon's id by anyone else hides it with ok=false; other ids and
        // additions are ignored. When hideAndDispose removes the entry itself, the lifetime is
        // already terminated, so this handler is no longer subscribed.
        beBalloons.adviseAddRemove(this.lifetime) { eventType, rdMapId, _ ->
            logger.trace { "caught `my balloon added/removed from rdMap` event. EventType=$eventType, added/removed balloon id=$rdMapId" }
            if (rdMapId == balloonRdMapId && eventType == AddRemove.Remove) {
                logger.trace { "handle `my balloon removed from rdMap` event. Removed balloon id=$rdMapId" }
                hideAndDispose(false)
            } else {
                logger.trace("ignore not interesting event")
            }
        }

        logger.trace { "add balloon with id=$balloonRdMapId to rdMap" }
        // Inserted only after both subscriptions exist, so no hide signal or removal can be
        // missed.
        beBalloons[balloonRdMapId] = newBeBalloon

        newBeBalloon.updateLayout.fire()

        balloonListener.balloonShown(this)
    }

    /**
     * A getter, so the publisher is fetched from the application message bus on every access.
     */
    private val balloonListener: BalloonListener get() = ApplicationManager.getApplication().messageBus.syncPublisher(
        BalloonListener.TOPIC)

    private fun enrichContext(beBalloon: BeBalloon,
                              tracker: PositionTracker<Balloon>?,
                              preferredPosition: Balloon.Position?) {
        // Without a tracker, or when it yields no location, no context is set at all.
        val location = tracker?.recalculateLocation(this) ?: return

        val bePosition = BeUtil.toBePosition(preferredPosition)
        // For a static tracker the component comes from the location's point rather than from the
        // tracker.
        val component = if (tracker is PositionTracker.Static) {
            location.originalComponent
        } else {
            tracker.component
        }
        when (component) {
            is EditorComponentImpl -> {
                // An editor context from the generic provider is used as is; anything else is
                // replaced by one built from this editor's id.
                val pointContext = BeBackendContextProvider.getPointContext(session, location, null)
                if (pointContext is BePopupPositionEditorContext) {
                    beBalloon.context.set(pointContext)
                } else {
                    // An editor with no text control id for this session gets no context.
                    val editorId = BackendEditorHost.textControlIdForSession(component.getEditor(), session) ?: return

                    val anchor = component.getEditor().getUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION)
                    // Without an anchor stored in the editor's user data, only the editor and the
                    // preferred position are sent; otherwise the visual anchor is converted to a
                    // logical line, column and leansForward.
                    val newContext = if (anchor == null) BePopupPositionEditorContext(editorId, bePosition)
                    else {
                        val logicalPosition = component.getEditor().visualToLogicalPosition(anchor)
                        val beEditorAnchor = BeEditorAnchor(logicalPosition.line, logicalPosition.column, logicalPosition.leansForward)
                        BePopupPositionEditorAnchorContext(beEditorAnchor, editorId, bePosition)
                    }
                    beBalloon.context.set(newContext)
                }
            }
            is EditorGutterComponentEx -> {
                val editor = component.editor as? EditorImpl ?: return
                val editorId = BackendEditorHost.textControlIdForSession(editor, session) ?: return
                // The gutter context carries the logical line under the clicked point.
                val line = editor.xyToLogicalPosition(location.originalPoint).line
                beBalloon.context.set(BePopupPositionEditorGutterContext(line, editorId = editorId, position = bePosition))
            }
            else -> {
                // Any other component uses the provider's context; a null result leaves the
                // context unset.
                BeBackendContextProvider.getPointContext(session, location, relativePosition = bePosition)?.let { newContext ->
                    beBalloon.context.set(newContext)
                }
            }
        }
    }

    /**
     * Reports zero size; like setBounds and setAnimationEnabled, it does not size the balloon
     * locally.
     */
    override fun getPreferredSize(): Dimension = Dimension(0, 0)

    override fun setBounds(bounds: Rectangle?) {
    }

    override fun addListener(listener: JBPopupListener) {
        myPopupListeners.add(listener)
    }

    private fun fireBeforeShown() {
        for (listener in myPopupListeners) {
            listener.beforeShown(LightweightWindowEvent(this))
        }
    }

    private fun fireOnClosed(isOk: Boolean) {
        for (listener in myPopupListeners) {
            listener.onClosed(LightweightWindowEvent(this, isOk))
        }
    }

    override fun hide() {
        logger.trace("called hide() method")
        hideAndDispose(false)
    }

    override fun hide(ok: Boolean) {
        logger.trace("called hide(ok=$ok) method")
        hideAndDispose(ok)
    }

    /**
     * Runs at most once: every later call, including the one that Disposer.dispose(this) makes
     * through dispose(), returns at the lifetime check.
     */
    private fun hideAndDispose(isOk: Boolean) {
        logger.trace("called hideAndDispose(isOk=$isOk)")
        if (lifetimeDefinition.isNotAlive) {
            logger.trace("performing hideAndDispose(...) rejected: lifetime is dead")
            return
        }
        logger.trace("performing hideAndDispose(...): lifetime is alive")
        isShown = false
        showingContainer?.remove(settings.content)

        logger.trace("killing lifetime")
        // Terminating the lifetime first ends the map and hide-signal subscriptions and the
        // content tracking before listeners and the map removal run.
        lifetimeDefinition.terminate()
        fireOnClosed(isOk)

        logger.trace("removing balloon with id=$balloonRdMapId from rdMap")
        beBalloons.remove(balloonRdMapId)

        Disposer.dispose(this)
    }

    override fun setAnimationEnabled(enabled: Boolean) {
    }

    override fun wasFadedIn(): Boolean = isShown

    override fun wasFadedOut(): Boolean = lifetime.isAlive

    /**
     * True once hideAndDispose has terminated the lifetime, or once the parent host's lifetime
     * ends.
     */
    override fun isDisposed(): Boolean = !lifetime.isAlive

    override fun setTitle(title: String?) {
        // Only stored in settings, which show() reads when it converts them into the model.
        settings.title = title
    }

    override fun dispose() {
        hideAndDispose(false)
    }

    /**
     * Asks for a new layout; it does nothing until show() has created the model.
     */
    override fun revalidate() {
        val updateLayout = balloonBeModel?.updateLayout
        updateLayout?.fire(Unit)
    }

    override fun revalidate(tracker: PositionTracker<Balloon>) {
        val updateLayout = balloonBeModel?.updateLayout
        updateLayout?.fire(Unit)
    }

    fun setOnClickListener(onClickListener: ActionListener?) {
        myOnClickListener = onClickListener
    }

    companion object {
        private val logger = Logger.getInstance(RdBalloon::class.java)
        /**
         * Shared by every RdBalloon in the process, across sessions.
         */
        private val idCounter = AtomicInteger()
    }
}
