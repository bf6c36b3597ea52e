/*
 * Mirrors the host IDE status bar of a project into the status bar protocol model of one remote
 * client session, and carries the client's clicks back to the widgets. `bindModel` checks the
 * client's permission and binds the data context. It then publishes every widget already present
 * and subscribes to widget add, update and remove events. A widget whose factory extension
 * implements `WidgetPresentationFactory` gets a reactive presentation whose text or icon flow
 * pushes values on the EDT. Other widgets are converted from their Swing presentation, or mirrored
 * as a component tree when they are custom widgets. Client clicks come back as models and are
 * replayed as Swing `MouseEvent`s on the widget's component or on a panel built for that purpose.
 */
package com.jetbrains.rdserver.status

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.IconWidgetPresentation
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarListener
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.wm.TextWidgetPresentation
import com.intellij.openapi.wm.WidgetPresentation
import com.intellij.openapi.wm.WidgetPresentationDataContext
import com.intellij.openapi.wm.WidgetPresentationFactory
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.impl.status.IdeStatusBarImpl
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.ide.model.CustomWidgetModel
import com.jetbrains.rd.ide.model.IconWidgetPresentationModel
import com.jetbrains.rd.ide.model.MouseEventModel
import com.jetbrains.rd.ide.model.MultipleTextValuesWidgetPresentationModel
import com.jetbrains.rd.ide.model.PredefinedWidgetModel
import com.jetbrains.rd.ide.model.RectangleModel
import com.jetbrains.rd.ide.model.StatusBarModel
import com.jetbrains.rd.ide.model.TextWidgetPresentationModel
import com.jetbrains.rd.ide.model.WidgetModel
import com.jetbrains.rd.ide.model.WidgetPresentationModel
import com.jetbrains.rd.ide.model.statusBarModel
import com.jetbrains.rd.platform.codeWithMe.toolWindow.fromModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.actions.timestamps.BackendMockStatusBar
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.ui.BackendClientComponentHost
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.awt.event.MouseEvent
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Protocol subscriptions made here live for `serviceLifetime`, and the status bar listener is
 * registered with this service as its parent, so they end together.
 */
class BackendStatusBarHost(private val session: ClientProjectSession, private val coroutineScope: CoroutineScope) :
    LifetimedService() {

    /**
     * Its `currentFileEditor` flow is shared by three users: the host status bar, the reactive
     * presentations and the data snapshot of `FakeComponent`.
     */
    private val widgetPresentationDataContext = ClientWidgetPresentationDataContext(session)
    /**
     * Keyed by the published model instance. Entries exist only for widgets built from a
     * `WidgetPresentationFactory`, and `updateWidget` uses their presence to choose the reactive
     * update path.
     */
    private val reactiveWidgetMap: MutableMap<PredefinedWidgetModel, WidgetPresentation> = ConcurrentHashMap()

    fun bindModel() {
        // Without status bar widget access nothing is bound, so the client's `id2Widgets` stays
        // empty.
        if (!ClientPermissionManager.getInstance(session).hasStatusBarWidgetAccess()) {
            return
        }

        // Must run before any widget is converted, because factory presentations are created
        // against this context.
        widgetPresentationDataContext.bindModel(coroutineScope)
        val wm = WindowManager.getInstance()

        // Only `IdeStatusBarImpl` offers the widget lookup, anchors, full widget list and listener
        // used below; any other status bar is logged and skipped.
        val hostStatusBar = wm.getStatusBar(session.project) as? IdeStatusBarImpl
        if (hostStatusBar == null) {
            LOG.warn("No status bar found for project ${session.project}")
            return
        }

        hostStatusBar.setCurrentFileEditorFlow(widgetPresentationDataContext.currentFileEditor)

        val statusBarModel = session.protocolModel.statusBarModel

        val statusBarListener = object : StatusBarListener {
            override fun widgetAdded(widget: StatusBarWidget, anchor: String?) {
                // Widgets that cannot be converted are never published, so a later `widgetUpdated`
                // for their id finds no model and does nothing.
                val widgetModel = toProtocol(widget, hostStatusBar, anchor) ?: return
                // Keyed by widget ID, so adding a widget with an existing ID replaces the earlier
                // model.
                statusBarModel.id2Widgets[widget.ID()] = widgetModel
            }

            override fun widgetUpdated(id: String) {
                val widget = hostStatusBar.getWidget(id) ?: return
                updateWidget(id, widget, statusBarModel)
            }

            override fun widgetRemoved(id: String) {
                statusBarModel.id2Widgets.remove(id)
            }
        }

        // Replays the widgets that already exist through the same conversion path, so the client
        // starts with the current bar and not only with later additions.
        hostStatusBar.allWidgets?.forEach { statusBarListener.widgetAdded(it, hostStatusBar.getWidgetAnchor(it.ID())) }

        hostStatusBar.addListener(statusBarListener, this)
    }

    // Prefers the component the host status bar created for the widget, falling back to a custom widget's own component
    private fun getWidgetComponent(widget: StatusBarWidget, statusBar: StatusBar) : JComponent? {
        if (statusBar is IdeStatusBarImpl) {
            val component = statusBar.getWidgetComponent(widget.ID())
            if (component != null) {
                return component
            }
        }

        if (widget is CustomStatusBarWidget) {
            return widget.component
        }

        return null
    }

    private fun updateWidget(widgetId: String, widget: StatusBarWidget, statusBarModel: StatusBarModel) {
        // Only predefined widgets are refreshed here. Ids that were never published and custom
        // widgets (mirrored through their component) return early.
        val predefinedWidgetModel = statusBarModel.id2Widgets[widgetId] as? PredefinedWidgetModel ?: return

        val reactiveWidget = reactiveWidgetMap[predefinedWidgetModel]

        if (reactiveWidget != null) {
            // For reactive widgets only the shortcut and tooltip are re-read here; text and icon
            // arrive through the flows collected in `toProtocol`.
            updateFrom(predefinedWidgetModel.presentation, reactiveWidget)
            // Signals the client to redraw the widget after its presentation properties have been
            // set.
            predefinedWidgetModel.updated.fire(Unit)
        } else {
            if (widget is CustomStatusBarWidget) {
                // No updates for custom widgets
                return
            }

            updateFrom(predefinedWidgetModel.presentation, widget.presentation)
            predefinedWidgetModel.updated.fire(Unit)
        }
    }

    private fun toProtocol(statusBarWidget: StatusBarWidget, hostStatusBar: StatusBar, anchor: String?): WidgetModel? {
        val widgetId = statusBarWidget.ID()
        // The first factory extension with the same id decides the path. Without one, or with a
        // factory that is not a `WidgetPresentationFactory`, the Swing-based path is used.
        val extension = StatusBarWidgetFactory.EP_NAME.extensionList.firstOrNull { it.id == widgetId }

        if (extension is WidgetPresentationFactory) {
            val reactivePresentation = extension.createPresentation(widgetPresentationDataContext, coroutineScope)
            val widgetModel = toProtocol(widgetId, reactivePresentation, anchor) ?: return null

            // Remembered so that later `widgetUpdated` calls re-read from this same presentation
            // object.
            reactiveWidgetMap[widgetModel] = reactivePresentation

            return widgetModel
        } else {
            // A component is required because client clicks are replayed on it; widgets without
            // one are not published.
            val statusBarWidgetComponent = getWidgetComponent(statusBarWidget, hostStatusBar)
            if (statusBarWidgetComponent == null) {
                return null
            }

            setWidgetId(statusBarWidgetComponent, widgetId)

            if (statusBarWidget is CustomStatusBarWidget) {
                // Custom widgets are sent as their whole component model instead of a
                // presentation.
                return customStatusBarWidgetToProtocol(anchor, statusBarWidgetComponent)
            }

            val statusBarWidgetPresentation = statusBarWidget.presentation
            if (statusBarWidgetPresentation == null) {
                return null
            }

            val presentation = toProtocol(statusBarWidgetPresentation, statusBarWidgetComponent)
            if (presentation == null) {
                return null
            }

            return PredefinedWidgetModel(presentation, anchor)
        }
    }

    private fun customStatusBarWidgetToProtocol(
        anchor: String?,
        statusBarWidgetComponent: JComponent
    ): CustomWidgetModel {
        // The component model is tied to `serviceLifetime`, like the click subscription below.
        val component = statusBarWidgetComponent.toBeModel(TrackOptions(session.appSession), serviceLifetime)
        val model = CustomWidgetModel(component, anchor)

        // Initial state is copied before the listeners are attached. A hidden component maps to
        // `Collapsed`.
        component.visible.set(if (statusBarWidgetComponent.isVisible) ControlVisibility.Visible else ControlVisibility.Collapsed)
        component.enabled.set(statusBarWidgetComponent.isEnabled)

        // The client sends optional bounds, and a full synthetic left click is replayed on the
        // real component.
        model.click.advise(serviceLifetime) {
            click(statusBarWidgetComponent, it)
        }

        statusBarWidgetComponent.addPropertyChangeListener("enabled") {
            component.enabled.set(statusBarWidgetComponent.isEnabled)
        }

        // Hierarchy events fire on showing and parent changes; each one re-reads `isVisible`, so
        // repeated events only set the same value again.
        statusBarWidgetComponent.addHierarchyListener {
            component.visible.set(if (statusBarWidgetComponent.isVisible) ControlVisibility.Visible else ControlVisibility.Collapsed)
        }

        return model
    }

    private fun toProtocol(
        presentation: StatusBarWidget.WidgetPresentation,
        widgetComponent: JComponent
    ): WidgetPresentationModel? {
        val model: WidgetPresentationModel
        // The first matching branch wins. Any other presentation kind returns null, and the widget
        // is then not published.
        when (presentation) {
            is StatusBarWidget.MultipleTextValuesPresentation -> {
                model = MultipleTextValuesWidgetPresentationModel().let {
                    // A popup request replays a full click on the widget component, placed at the
                    // bounds the client sent, so the widget opens its own popup.
                    it.showPopup.advise(serviceLifetime) { rectangleModel ->
                        click(widgetComponent, rectangleModel)
                    }
                    it
                }
            }

            is StatusBarWidget.TextPresentation -> {
                model = TextWidgetPresentationModel()
            }

            is StatusBarWidget.IconPresentation -> {
                model = IconWidgetPresentationModel()
            }

            else -> {
                return null
            }
        }

        // The client's event is rebuilt against the widget component; presentations without a
        // click consumer ignore it.
        model.click.advise(serviceLifetime) {
            val mouseEvent = fromProtocol(it, widgetComponent)
            presentation.clickConsumer?.consume(mouseEvent)
        }

        // Fills the freshly created model once. Later refreshes go through `updateWidget`.
        updateFrom(model, presentation)

        return model
    }

    private fun toProtocol(
        widgetId: String,
        presentation: WidgetPresentation,
        anchor: String?
    ): PredefinedWidgetModel? {
        val model: WidgetPresentationModel
        val widget: PredefinedWidgetModel

        // Only text and icon presentations are supported; anything else yields null, and nothing
        // is stored in `reactiveWidgetMap`.
        when (presentation) {
            is TextWidgetPresentation -> {
                model = TextWidgetPresentationModel()
                widget = PredefinedWidgetModel(model, anchor)

                // `distinctUntilChanged` drops repeats and `collectLatest` cancels an unfinished
                // update when a newer value arrives. Emitting "A", "A", "B" sets the text twice,
                // and a null text is sent as "".
                coroutineScope.launch {
                    presentation.text().distinctUntilChanged().collectLatest { value ->
                        withContext(Dispatchers.EDT) {
                            model.text.set(value ?: "")
                            widget.updated.fire(Unit)
                        }
                    }
                }
            }

            is IconWidgetPresentation -> {
                model = IconWidgetPresentationModel()
                widget = PredefinedWidgetModel(model, anchor)

                coroutineScope.launch {
                    presentation.icon().distinctUntilChanged().collectLatest { value ->
                        withContext(Dispatchers.EDT) {
                            // A null icon clears the client's icon.
                            model.icon.set(value?.toModel())
                            widget.updated.fire(Unit)
                        }
                    }
                }
            }

            else -> return null
        }

        // Create a fake component to retransmit the event back to the presentation
        class FakeComponent : JPanel(), UiDataProvider {
            /**
             * Click handlers that read the data context of the event's component find the session
             * project here. They also find a mock status bar built from whatever editor is current
             * when the snapshot is taken.
             */
            override fun uiDataSnapshot(sink: DataSink) {
                sink.set(CommonDataKeys.PROJECT, session.project)
                sink[PlatformDataKeys.STATUS_BAR] =
                    BackendMockStatusBar(session.project,
                        widgetPresentationDataContext.currentFileEditor.value)
            }
        }
        val component = FakeComponent()
        setWidgetId(component, widgetId)
        // The panel is never added to a window, so it is marked as showing for code that checks
        // whether the clicked component is on screen.
        UIUtil.markAsShowing(component, true)

        model.click.advise(serviceLifetime) {
            val mouseEvent = fromProtocol(it, component)
            // Presentations with no click consumer ignore the click.
            presentation.getClickConsumer()?.invoke(mouseEvent)
        }

        updateFrom(model, presentation)

        return widget
    }

    private fun updateFrom(model: WidgetPresentationModel, presentation: WidgetPresentation) {
        // `runBlocking` holds the calling thread until each suspend getter returns. This runs both
        // when the widget is created and on every `widgetUpdated`.
        model.shortcutText.set(runBlocking { presentation.getShortcutText() })
        model.tooltipText.set(runBlocking { presentation.getTooltipText() })
    }

    private fun updateFrom(model: WidgetPresentationModel, presentation: StatusBarWidget.WidgetPresentation) {
        // No `else` branch, so unknown presentation kinds leave the model unchanged. Each cast
        // relies on the model having been created by `toProtocol` for the same presentation kind,
        // otherwise it throws `ClassCastException`.
        when (presentation) {
            is StatusBarWidget.MultipleTextValuesPresentation -> updateFrom(
                model as MultipleTextValuesWidgetPresentationModel,
                presentation
            )

            is StatusBarWidget.TextPresentation -> updateFrom(model as TextWidgetPresentationModel, presentation)
            is StatusBarWidget.IconPresentation -> updateFrom(model as IconWidgetPresentationModel, presentation)
        }
    }

    private fun updateFrom(
        model: MultipleTextValuesWidgetPresentationModel,
        presentation: StatusBarWidget.MultipleTextValuesPresentation
    ) {
        model.shortcutText.set(presentation.shortcutText)
        model.tooltipText.set(presentation.tooltipText)
        model.selectedValue.set(presentation.selectedValue)
        model.icon.set(presentation.icon?.toModel())
    }

    private fun updateFrom(model: TextWidgetPresentationModel, presentation: StatusBarWidget.TextPresentation) {
        model.shortcutText.set(presentation.shortcutText)
        model.tooltipText.set(presentation.tooltipText)
        model.text.set(presentation.text)
        model.alignment.set(presentation.alignment)
    }

    private fun updateFrom(model: IconWidgetPresentationModel, presentation: StatusBarWidget.IconPresentation) {
        model.shortcutText.set(presentation.shortcutText)
        model.tooltipText.set(presentation.tooltipText)
        model.icon.set(presentation.icon?.toModel())
    }

    private fun click(component: JComponent, bounds: RectangleModel?) {
        // Client bounds are optional; when present they are converted with `fromModel`, and the
        // synthetic click runs inside `withScreenBounds` for this component.
        BackendClientComponentHost.getInstance().withScreenBounds(component, bounds?.fromModel()) {
            click(
                component
            )
        }
    }

    private fun click(component: JComponent) {
        // Mimics one plain left click in order: enter, press, release, click. Every event has no
        // modifiers, point (0, 0) and a click count of 1.
        val eventTypes = intArrayOf(
            MouseEvent.MOUSE_ENTERED,
            MouseEvent.MOUSE_PRESSED,
            MouseEvent.MOUSE_RELEASED,
            MouseEvent.MOUSE_CLICKED
        )
        val ideEventQueue = IdeEventQueue.getInstance()
        // Each event goes through `IdeEventQueue.dispatchEvent` in array order, so the widget's
        // listeners see the same sequence a real click produces.
        eventTypes.forEach { type ->
            ideEventQueue.dispatchEvent(
                MouseEvent(
                    component, type, System.currentTimeMillis(),
                    0, 0, 0, 1, false, MouseEvent.BUTTON1
                )
            )
        }
    }

    /**
     * Copies the event id, modifiers, coordinates, click count and button from the client. The
     * timestamp is the current time and the popup-trigger flag is always false.
     */
    private fun fromProtocol(
        model: MouseEventModel,
        component: JComponent
    ) = MouseEvent(
        component, model.id, System.currentTimeMillis(), model.modifiers,
        model.x, model.y, model.clickCount, false, model.button
    )

    /**
     * Binds the status bar for each project session as soon as it is initialized; the lifetime
     * argument is unused.
     */
    internal class Initializer : RemoteClientSessionListener {

        override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
            session.project.service<BackendStatusBarHost>().bindModel()
        }
    }
}
