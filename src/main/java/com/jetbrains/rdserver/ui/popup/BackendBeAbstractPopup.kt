/*
 * Makes a popup that does not paint its own Swing window. It stores its title, size, listeners and
 * position in a BePopupSettings and turns them into a BeAbstractPopup model for a client session.
 * When a reflection handler is supplied, the overrides also call the ordinary AbstractPopup
 * behavior. Most show variants record a BePopupPositionContext through trySetContext, where the
 * first one set wins, and then pass control to show(Component?). That method builds the model
 * under a nested lifetime, publishes it in the session's activePopups map for non-local sessions,
 * and fires loaded and resize. Removing the entry, from dispose() or otherwise, runs a handler on
 * the UI thread that ends the lifetime, cancels the popup and runs the final runnable.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.ui.popup.PopupShowOptionsBuilder
import com.intellij.openapi.ui.popup.StackingPopupDispatcher
import com.intellij.openapi.wm.WindowManager
import com.intellij.ui.CaptionPanel
import com.intellij.ui.ComponentUtil
import com.intellij.ui.TitlePanel
import com.intellij.ui.awt.AnchoredPoint
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.AbstractPopup
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeControlSize
import com.jetbrains.ide.model.uiautomation.BeControlSizeCustom
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.ide.model.uiautomation.UIElementId
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.BeComponentAnchor
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionActiveWindowContext
import com.jetbrains.rd.ide.model.BePopupPositionComponentContext
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionDataContextContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionFocusContext
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.rd.ide.model.BePopupRelativePoint
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.protocol.PermittedModalityProtocolEntities
import com.jetbrains.rd.ui.bedsl.dsl.getText
import com.jetbrains.rd.ui.bedsl.dsl.util.BeControlSizes
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.lux.util.isUnderDirectTransfer
import com.jetbrains.rdserver.ui.BeBackendContextProvider
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.feelLuckUi.BeControlsFeelLuckyUiMarker
import com.jetbrains.rdserver.ui.popup.settings.BeLuxPopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings
import java.awt.Component
import java.awt.Dimension
import java.awt.Point
import java.awt.Window
import java.awt.event.InputEvent
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JComponent
import javax.swing.JWindow
import javax.swing.SwingUtilities

/**
 * Each override asks isOriginalWithReflection first. If it is true, the call goes to
 * AbstractPopup, and some setters still copy the value into settings. If it is false, the value is
 * kept only in settings and reaches the client through the model built in show().
 */
internal open class BackendBeAbstractPopup(
  val settings: BePopupSettings,
  var popupContentProvider: BePopupContentProvider,
  private val reflectionHandler: BackendBePopupReflectionHandler? = null
) : AbstractPopup() {

  companion object {
    /**
     * Shared by all instances, so every popup gets a distinct id. The id is the activePopups key
     * and the fallback lookup key in getPopupWindow.
     */
    private val idCounter = AtomicInteger()
    /**
     * Returns null when nothing is stored under the id or when the stored component is not a
     * Window. show() stores a BackendPopupWindow here for focusable popups on controller sessions.
     */
    fun getPopupWindow(popupId: Int, session: ClientAppSession): Window? {
      return ConverterStorage.getInstance(session).tryGetComponentByDataId(popupId) as? Window
    }
  }

  /**
   * For example, the first popup created gets 1 and the next gets 2.
   */
  private val popupId = idCounter.incrementAndGet()
  /**
   * True exactly when a reflection handler was given.
   */
  private val isOriginalWithReflection
    get() = reflectionHandler != null

  /**
   * Assigned in show() and cleared by the activePopups removal handler. isVisible() and dispose()
   * treat a non-null value as meaning the model is still registered.
   */
  private var popupModel: BeAbstractPopup? = null

  /**
   * Guards dispose() so that its body runs only once.
   */
  private var isDisposed = false

  private var isShown = false

  private var isVisible = false

  init {
    // Lets the provider adjust the settings before any setter or show call writes to them.
    popupContentProvider.modifySettings(settings)
  }

  override fun addListener(listener: JBPopupListener) {
    super.addListener(listener)
    // Kept in settings as well, because show() calls beforeShown on the listeners listed there.
    settings.popupListeners.add(listener)
  }

  override fun setAdText(text: String, alignment: Int) {
    // In reflected mode the text goes only to the superclass. Otherwise it is stored for the
    // model.
    if (isOriginalWithReflection) super.setAdText(text, alignment)
    else settings.adText = text
  }

  override fun getTitle(): CaptionPanel {
    if (isOriginalWithReflection) return super.getTitle()

    // A non-empty title becomes a TitlePanel with the configured icons. A null or "" title gives a
    // bare CaptionPanel.
    return settings.title?.getText()?.takeIf { it.isNotEmpty() }?.let {
      TitlePanel(settings.titleIcon.regular, settings.titleIcon.inactive).apply {
        setText(it)
      }
    } ?: CaptionPanel()
  }

  override fun setCaption(title: String) {
    if (isOriginalWithReflection) super.setCaption(title)
    // Unlike setAdText, this updates settings in both modes, so the model carries the caption even
    // when reflected. The next four setters follow the same pattern.
    settings.setTitle(title)
  }

  override fun isModalContext(): Boolean {
    if (isOriginalWithReflection) return super.isModalContext()
    return settings.isModal
  }

  override fun setFinalRunnable(runnable: Runnable?) {
    if (isOriginalWithReflection) super.setFinalRunnable(runnable)
    else popupContentProvider.finalRunnable = runnable
  }

  override fun setRequestFocus(requestFocus: Boolean) {
    if (isOriginalWithReflection) super.setRequestFocus(requestFocus)
    settings.requestFocus = requestFocus
  }

  override fun setMinimumSize(minSize: Dimension?) {
    if (isOriginalWithReflection) super.setMinimumSize(minSize)
    settings.minimumSize = minSize
  }

  override fun setSpeedSearchAlwaysShown() {
    if (isOriginalWithReflection) super.setSpeedSearchAlwaysShown()
    settings.speedSearchAlwaysShown = true
  }

  override fun setSpeedSearchEmptyText(text: String?) {
    if (isOriginalWithReflection) super.setSpeedSearchEmptyText(text)
    settings.speedSearchEmptyText = text
  }

  /**
   * False before the first show because popupModel is still null. It is also false once the model
   * is unbound or after dispose() clears the flag.
   */
  override fun isVisible(): Boolean {
    if (isOriginalWithReflection) return super.isVisible()

    val dataId = popupModel
    val isBound = dataId?.isBound == true

    return isBound && isVisible
  }

  override fun isPersistent(): Boolean {
    if (isOriginalWithReflection) return super.isPersistent()
    // Persistent only when neither a click outside nor the opening of another window cancels it.
    // For example, cancelOnClickOutside = true makes this false.
    return !settings.cancelOnClickOutside && !settings.cancelOnOtherWindowOpen
  }

  override fun showInCenterOf(aComponent: Component) {
    if (isOriginalWithReflection) super.showInCenterOf(aComponent)
    else {
      // A component with no id for this session cannot be referenced by the client, so placement
      // falls back to the superclass.
      val componentId = ConverterStorage.getComponentId(aComponent, settings.session)
      if (componentId == null) return super.showInCenterOf(aComponent)

      // Puts the popup's top-left corner at the component's center.
      val point = BePopupRelativePoint(
        UIElementId(componentId.toString()), BeComponentAnchor.CENTER, BeComponentAnchor.TOP_LEFT
      )
      trySetContext(BePopupPositionComponentContext(point))
      show(aComponent)
    }
  }

  override fun showUnderneathOf(aComponent: Component, useAlignment: Boolean) {
    if (isOriginalWithReflection) super.showUnderneathOf(aComponent)
    else {
      val componentId = ConverterStorage.getComponentId(aComponent, settings.session)
      if (componentId == null) return super.showUnderneathOf(aComponent, useAlignment)

      // Puts the popup's top-left corner at the component's bottom-left corner, which places it
      // directly below the component.
      val point = BePopupRelativePoint(
        UIElementId(componentId.toString()), BeComponentAnchor.BOTTOM_LEFT, BeComponentAnchor.TOP_LEFT
      )
      trySetContext(BePopupPositionComponentContext(point))
      show(aComponent)
    }
  }

  override fun showCenteredInCurrentWindow(project: Project) {
    if (isOriginalWithReflection) super.showCenteredInCurrentWindow(project)
    // Positions the popup against the project's active window. The owner passed on may be null.
    trySetContext(BePopupPositionActiveWindowContext(project.getRdProjectId()))
    val component: Component? = AbstractPopup.getCurrentWindow(project)

    show(component)
  }

  override fun show(aPoint: RelativePoint) {
    if (isOriginalWithReflection) super.show(aPoint)
    else {
      // The preferred size is used when one is set, otherwise the current size. It serves as the
      // size for converting the point into a context.
      val min = if (content.isPreferredSizeSet) content.preferredSize else content.size
      val context = BeBackendContextProvider.getPointContext(settings.session, aPoint, min)
      // When no context can be derived, the popup is still shown for the point's component.
      if (context != null) trySetContext(context)
      val component = aPoint.component
      show(component)
    }
  }

  override fun showInBestPositionFor(dataContext: DataContext) {
    if (isOriginalWithReflection) {
      super.showInBestPositionFor(dataContext)
      return
    }

    val component = dataContext.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT)
    // components under direct transfer are placed by the regular popup location logic
    if (
      component != null
      && component != content
      && component.isUnderDirectTransfer()
    ) {
      // The guessed point goes through show(RelativePoint), so its position is derived from that
      // point.
      val location = JBPopupFactory.getInstance().guessBestPopupLocation(dataContext)
      show(location)
      return
    }

    // Otherwise the position is left to the data context. The component may be null.
    trySetContext(BePopupPositionDataContextContext())
    show(component)
  }

  override fun showInBestPositionFor(editor: Editor) {
    if (isOriginalWithReflection) {
      super.showInBestPositionFor(editor)
      return
    }
    // An editor with no text-control id for this session produces no popup at all.
    val editorId = BackendEditorHost.textControlIdForSession(editor, settings.session) ?: return

    val anchorPosition = editor.getUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION)

    // Without a stored anchor position the popup is placed relative to the editor as a whole. With
    // one, it is converted to a logical line, column and leansForward and sent with the editor id.
    if (anchorPosition == null) {
      trySetContext(BePopupPositionEditorContext(editorId))
    } else {
      val logicalPosition = editor.visualToLogicalPosition(anchorPosition)
      trySetContext(
        BePopupPositionEditorAnchorContext(
          BeEditorAnchor(logicalPosition.line, logicalPosition.column, logicalPosition.leansForward),
          editorId
        )
      )
    }
    show(editor.contentComponent)
  }

  override fun showInScreenCoordinates(owner: Component, point: Point) {
    if (isOriginalWithReflection) {
      super.showInScreenCoordinates(owner, point)
      return
    }
    // The coordinates are truncated to ints, so x = 10.7 becomes 10.
    trySetContext(BePopupPositionScreenPointContext(point.getX().toInt(), point.getY().toInt()))
    show(owner)
  }

  override fun showInFocusCenter() {
    if (isOriginalWithReflection) {
      super.showInFocusCenter()
      return
    }
    trySetContext(BePopupPositionFocusContext())
    val component: Component? = WindowManager.getInstance().getFocusedComponent(project)

    show(component)
  }

  override fun showImpl(showOptions: PopupShowOptionsBuilder) {
    if (isOriginalWithReflection) {
      super.showImpl(showOptions)
    }
    // Only an owner that has a component id and an owner anchor gets a component-relative context
    // with both anchors mapped. Otherwise the options' screen coordinates are used.
    val showOptionsImpl = showOptions.build()
    val componentId = ConverterStorage.getComponentId(showOptionsImpl.owner, settings.session)
    val ownerAnchor = showOptionsImpl.ownerAnchor

    if (componentId != null && ownerAnchor != null) {
      val relativePoint = BePopupRelativePoint(
        UIElementId(componentId.toString()),
        ownerAnchor.toBeComponentAnchor(),
        showOptionsImpl.popupAnchor.toBeComponentAnchor()
      )
      trySetContext(
        BePopupPositionComponentContext(relativePoint)
      )
    } else {
      trySetContext(
        BePopupPositionScreenPointContext(showOptionsImpl.screenX, showOptionsImpl.screenY)
      )
    }

    show(showOptionsImpl.owner)
  }

  override fun show(owner: Component) {
    // Bridges the non-null override to the nullable internal entry point.
    show(owner as Component?)
  }

  /**
   * All non-reflected show paths end here. Listeners hear beforeShown before the model exists.
   * settings.owner must be set before getBeModel, which builds the model from the settings.
   */
  internal fun show(owner: Component?) {
    for (listener in settings.popupListeners) {
      listener?.beforeShown(LightweightWindowEvent(this))
    }
    // Nested in Eternal, so only the removal handler below ends it. Terminating it ends every
    // advise and stored component tied to this model.
    val lifetime = Lifetime.Eternal.createNested()

    settings.owner = owner
    popupModel = settings.getBeModel(lifetime, this, popupContentProvider)

    content.putClientProperty("THIN_CLIENT", true)
    // The same modality is used for protocol pumping and for the deferred removal handler. This
    // lets them run under the modality the popup was shown in.
    val modalityState = ModalityState.current()
    if (!settings.session.isLocal) {
      val session = settings.session
      val popupManager = BackendPopupModelHost.getInstance(session)
      val popupsModel = popupManager.uiModel
      val task = popupModel
      // Focusable popups on controller sessions get a window wrapper stored against the model. A
      // CLOSE result finds it by the model's dataId, or by popupId when dataId is unset, and
      // disposes it.
      if (settings.focusable && session.isController) {
        ConverterStorage.getInstance(session).storeComponent(
          BackendPopupWindow(ComponentUtil.getWindow(owner)), task!!, lifetime
        )
        task.result.advise(lifetime) {
          if (it == DialogResult.CLOSE) {
            val dataId = popupModel!!.dataId.valueOrNull
            val popupWindow = getPopupWindow(dataId ?: popupId, session)
            popupWindow?.dispose()
          }
        }
      }
      Logger.getInstance(BackendBeAbstractPopup::class.java).trace("Popup model $popupId created for ${session.clientId}")

      PermittedModalityProtocolEntities.getInstance().setModalityForPumping(
        lifetime,
        popupModel!!,
        modalityState
      )
      // Publishes the model to the session. dispose() removes the same popupId key.
      popupsModel.activePopups[popupId] = popupModel!!

      // Runs after the entry is removed. It copies ok and clears popupModel so that a later
      // dispose() does not remove the entry again. Inside the UI interaction marker it then
      // terminates the lifetime, cancels, and runs the final runnable.
      popupsModel.activePopups.adviseRemoveItem(lifetime, popupId, modalityState) {
        Logger.getInstance(BackendBeAbstractPopup::class.java).trace("Popup model $popupId removed for ${session.clientId}")
        setOk(settings.ok)
        popupModel = null
        val luxUI = BackendFeelLuckyUiHelper.getInstance(session)
        luxUI.tryExecuteWithUiInteractionMarker(BeControlsFeelLuckyUiMarker()) {
          Logger.getInstance(BackendBeAbstractPopup::class.java).trace("Terminate popup model lifetime for ${session.clientId}")
          lifetime.terminate()
          cancel()
          popupContentProvider.finalRunnable?.run()
        }
      }
    }

    // beforeShow runs only when this session is the controller.
    if (settings.session.isController) {
      beforeShow()
    }
    if (isOriginalWithReflection) {
      reflectionHandler?.reflectedPopupWasShown(this, popupModel!!)
    }
    // Tells the model its content is loaded, then requests the default size.
    popupModel!!.loaded.fire()
    popupModel!!.resize.fire(BeControlSizes.defaultSize)

    UIUtil.markAsShowing(content, true)
    // Marks the detached content as showing and gives it the owner as foster parent, since it is
    // not placed in a real window here.
    UIUtil.setFosterParent(content, owner)
    val windowAncestor = SwingUtilities.getWindowAncestor(component)
    // If the content does sit in a JWindow, its root pane is tagged with this popup under
    // "JBPopup".
    if (windowAncestor is JWindow) {
      windowAncestor.getRootPane()?.putClientProperty("JBPopup", this)
    }
    isShown = true
    isVisible = true
  }

  /**
   * Copies width and height unchanged, so 300x200 becomes BeControlSizeCustom(300, 200).
   */
  private fun Dimension.toBeControlSize(): BeControlSize = BeControlSizeCustom(width, height)

  /**
   * Does nothing, whatever the argument.
   */
  fun setShowHints(show: Boolean) {
    // Hints are not shown by this popup
  }

  override fun canShow(): Boolean {
    if (isOriginalWithReflection) return super.canShow()
    return true
  }

  override fun getContent(): JComponent {
    if (isOriginalWithReflection) return super.getContent()
    return popupContentProvider.initialContent
  }

  override fun isNativePopup(): Boolean {
    if (isOriginalWithReflection) return super.isNativePopup()
    return false
  }

  override fun isFocused(): Boolean {
    if (isOriginalWithReflection) return super.isFocused()
    return false
  }

  override fun moveToFitScreen() {
    if (isOriginalWithReflection) super.moveToFitScreen()
  }

  /**
   * The first context set wins. Each show variant sets its own context before delegating, and
   * later calls keep the one already stored.
   */
  private fun trySetContext(context: BePopupPositionContext) {
    if (settings.context != null) {
      return
    }
    settings.context = context
  }

  /**
   * The size is stored in both modes. Only Lux content providers forward it to the model as a
   * resize, and a null size falls back to the default.
   */
  override fun setSize(size: Dimension) {
    if (isOriginalWithReflection) super.setSize(size)
    settings.size = size
    if (popupContentProvider is BeLuxPopupContentProvider) {
      popupModel?.resize?.fire(settings.size?.toBeControlSize() ?: BeControlSizes.defaultSize)
    }
  }

  override fun getSize(): Dimension {
    // The order is the size set in settings, then the superclass size, then the content's
    // preferred size.
    return settings.size ?: super.getSize() ?: popupContentProvider.initialContent.preferredSize
  }

  override fun cancel(inputEvent: InputEvent?) {
    // The model's result is set to CANCEL before the superclass cancel runs. The dispatcher is
    // notified only when an application exists.
    popupModel?.result?.set(DialogResult.CANCEL)
    if (ApplicationManager.getApplication() != null) {
      StackingPopupDispatcher.getInstance().onPopupHidden(this)
    }
    super.cancel(inputEvent)
  }

  override fun pack(width: Boolean, height: Boolean) {
    if (isOriginalWithReflection) super.pack(width, height)
    // Asks the model for the default size instead of measuring the content.
    popupModel?.resize?.fire(BeControlSizes.defaultSize)
  }

  override fun getBestPositionFor(dataContext: DataContext): Point {
    if (isOriginalWithReflection) return super.getBestPositionFor(dataContext)
    // Non-reflected popups report the origin (0, 0), because their position is set by the context
    // instead.
    return Point()
  }

  override fun removeListener(listener: JBPopupListener) {
    super.removeListener(listener)
    // Mirrors addListener so that show() no longer notifies the removed listener.
    settings.popupListeners.remove(listener)
  }

  override fun isDisposed(): Boolean {
    if (isOriginalWithReflection) return super.isDisposed()
    return isDisposed
  }

  override fun dispose() {
    // A repeated dispose() returns immediately.
    if (isDisposed) return

    // CLOSE is set first so the advise from show() can dispose the stored window. The cancel that
    // follows then sets CANCEL.
    popupModel?.result?.set(DialogResult.CLOSE)

    cancel(null)
    isDisposed = true

    UIUtil.markAsShowing(content, false)
    isShown = false
    isVisible = false

    val session = settings.session
    if (session.isRemote) {
      // The model is still set while the popup is in activePopups; removing it runs the removal
      // handler in show().
      if (popupModel != null) {
        val popupManager = BackendPopupModelHost.getInstance(session)
        popupManager.uiModel.activePopups.remove(popupId)
      }
    }

    super.dispose()
  }
}

/**
 * Subscribes for the lifetime to changes in the map. Only the removal of the given key counts, and
 * additions and other keys are ignored. The handler receives the removed value through invokeLater
 * under the given modality, so it runs later on the UI thread and not inside the map update.
 */
fun <K, V> IViewableMap<K, V>.adviseRemoveItem(lifetime: Lifetime, id: K, modalityState: ModalityState, handler: (data: V) -> Unit) {
    adviseAddRemove(lifetime) { addRemove, key, data ->
        if (key == id && addRemove == AddRemove.Remove) {
            ApplicationManager.getApplication().invokeLater({ handler(data) }, modalityState)
        }
    }
}

/**
 * Maps each AWT anchor to the protocol anchor. Side anchors map to the middle of that side, so
 * LEFT becomes LEFT_MIDDLE, and corners and CENTER map to the same names.
 */
private fun AnchoredPoint.Anchor.toBeComponentAnchor(): BeComponentAnchor {
    return when (this) {
        AnchoredPoint.Anchor.CENTER -> BeComponentAnchor.CENTER
        AnchoredPoint.Anchor.LEFT -> BeComponentAnchor.LEFT_MIDDLE
        AnchoredPoint.Anchor.RIGHT -> BeComponentAnchor.RIGHT_MIDDLE
        AnchoredPoint.Anchor.TOP -> BeComponentAnchor.TOP_MIDDLE
        AnchoredPoint.Anchor.BOTTOM -> BeComponentAnchor.BOTTOM_MIDDLE
        AnchoredPoint.Anchor.TOP_LEFT -> BeComponentAnchor.TOP_LEFT
        AnchoredPoint.Anchor.BOTTOM_LEFT -> BeComponentAnchor.BOTTOM_LEFT
        AnchoredPoint.Anchor.TOP_RIGHT -> BeComponentAnchor.TOP_RIGHT
        AnchoredPoint.Anchor.BOTTOM_RIGHT -> BeComponentAnchor.BOTTOM_RIGHT
    }
}
