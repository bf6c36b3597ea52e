/*
 * Replaces the platform popup factory so that popups, balloons and choosers can be built for
 * remote client sessions. Most methods read the current client session first. For a local session
 * they defer to the inherited implementation; for a remote one they return session-bound objects
 * such as BeActionGroupPopup, BeListPopupImpl, RdBalloonBuilder and BackendBePopupChooserBuilder.
 * For remote sessions, queries about focused, child or parent popups return empty defaults, while
 * tree popups and some location queries throw instead. An application-wide action listener
 * maintains currentActionId, which createComponentPopupBuilder reads to decide whether a local
 * component popup should be reflected.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.AnActionResult
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ex.AnActionListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonBuilder
import com.intellij.openapi.ui.popup.ComponentPopupBuilder
import com.intellij.openapi.ui.popup.IPopupChooserBuilder
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.ui.popup.PopupChooserBuilder
import com.intellij.openapi.ui.popup.TreePopup
import com.intellij.openapi.ui.popup.TreePopupStep
import com.intellij.openapi.util.Condition
import com.intellij.ui.CollectionListModel
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBList
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.application
import com.jetbrains.rdserver.actions.ClientRelativePoint
import com.jetbrains.rdserver.ui.popup.settings.BeChildPopupBehavior
import com.jetbrains.rdserver.ui.popup.settings.BeWizardPopupContentProvider
import java.awt.Color
import java.awt.Component
import java.awt.Point
import java.awt.event.InputEvent
import java.util.function.Function
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JList
import javax.swing.JTable
import javax.swing.ListCellRenderer
import javax.swing.event.HyperlinkListener
import javax.swing.event.ListSelectionListener

/**
 * Used by the remote branches that log a query about child, focused or parent popups instead of
 * answering it from the UI.
 */
private val logger = Logger.getInstance(BackendBePopupFactory::class.java)

/**
 * Extends PopupFactoryImpl so every override can fall back to super for local sessions. The only
 * mutable state is currentActionId, which the listener writes and createComponentPopupBuilder
 * reads.
 */
class BackendBePopupFactory : PopupFactoryImpl() {
  // On client, an action, responsible for creating popup could be different from a java code that creates actual popup
  // in the backend. So, use a heuristic: store here id of an action that is currently performed,
  // until the action is finished.
  private var currentActionId: String? = null

  // Registers the listener when the factory is constructed, so from then on currentActionId
  // follows actions performed in any session.
  init {
    ApplicationManager.getApplication().messageBus.connect().subscribe(
      AnActionListener.TOPIC,

      object : AnActionListener {
        override fun beforeActionPerformed(action: AnAction, event: AnActionEvent) {
          // Records the id of the action about to run. ActionManager.getId returns null for an
          // action that is not registered, which leaves currentActionId null while that action
          // runs.
          currentActionId = ActionManager.getInstance().getId(action)
        }

        override fun afterActionPerformed(action: AnAction, event: AnActionEvent, result: AnActionResult) {
          // Cleared after every action, so a component popup built outside an action's perform
          // step sees null. With nested actions, the inner action's finish clears the id while the
          // outer action is still running.
          currentActionId = null
        }
      }
    )
  }

  override fun createActionGroupPopup(
    title: String?,
    actionGroup: ActionGroup,
    dataContext: DataContext,
    showNumbers: Boolean,
    showDisabledActions: Boolean,
    honorActionMnemonics: Boolean,
    disposeCallback: Runnable?,
    maxRowCount: Int,
    preselectCondition: Condition<in AnAction>?,
  ): ListPopup {
    // Local sessions get the stock popup; remote sessions get a BeActionGroupPopup built for that
    // session.
    val session = ClientSessionsUtil.getCurrentSession(application)
    if (session.isLocal) {
      return super.createActionGroupPopup(
        title,
        actionGroup,
        dataContext,
        showNumbers,
        showDisabledActions,
        honorActionMnemonics,
        disposeCallback,
        maxRowCount,
        preselectCondition
      )
    }

    // getPopup turns the session-bound model into the ListPopup returned to the caller.
    // ShowOnButtonClick is the child behavior passed by every remote list popup in this factory.
    return BeActionGroupPopup(
      session,
      title,
      actionGroup,
      dataContext,
      showNumbers,
      true,
      showDisabledActions,
      honorActionMnemonics,
      disposeCallback,
      maxRowCount,
      preselectCondition
    ).getPopup(BeChildPopupBehavior.ShowOnButtonClick)
  }

  override fun createActionGroupPopup(
    title: String?,
    actionGroup: ActionGroup,
    dataContext: DataContext,
    aid: JBPopupFactory.ActionSelectionAid?,
    showDisabledActions: Boolean,
    disposeCallback: Runnable?,
    maxRowCount: Int,
    preselectCondition: Condition<in AnAction>?,
    actionPlace: String?,
  ): ListPopup {
    val session = ClientSessionsUtil.getCurrentSession(application)
    if (session.isLocal) {
      return super.createActionGroupPopup(
        title,
        actionGroup,
        dataContext,
        aid,
        showDisabledActions,
        disposeCallback,
        maxRowCount,
        preselectCondition,
        actionPlace
      )
    } 

    // Translates the selection aid into BeActionGroupPopup flags. ALPHA_NUMBERING sets both
    // showNumbers and useAlphaAsNumbers; NUMBERING sets only showNumbers; MNEMONICS sets only
    // honorMnemonics; null or any other aid leaves all three false.
    val useAlphaAsNumbers = aid == JBPopupFactory.ActionSelectionAid.ALPHA_NUMBERING
    val showNumbers = useAlphaAsNumbers || aid == JBPopupFactory.ActionSelectionAid.NUMBERING
    val honorMnemonics = aid == JBPopupFactory.ActionSelectionAid.MNEMONICS

    // Unlike the five-argument overload, this one forwards disposeCallback, maxRowCount,
    // preselectCondition and actionPlace.
    return BeActionGroupPopup(
      session,
      title,
      actionGroup,
      dataContext,
      showNumbers,
      useAlphaAsNumbers,
      showDisabledActions,
      honorMnemonics,
      disposeCallback,
      maxRowCount,
      preselectCondition,
      actionPlace
    ).getPopup(BeChildPopupBehavior.ShowOnButtonClick)
  }

  override fun createDialogBalloonBuilder(content: JComponent, title: String?): BalloonBuilder {
    val session = ClientSessionsUtil.getCurrentSession(application)
    return if (session.isLocal) {
      // The inherited builder is asserted non-null with !!, so a null from super fails here with a
      // NullPointerException.
      super.createDialogBalloonBuilder(content, title)!!
    }
    else {
      // For remote sessions, fillDialogBalloonBuilder applies the dialog styling to an
      // RdBalloonBuilder bound to the session rather than to a local balloon builder.
      fillDialogBalloonBuilder(RdBalloonBuilder(session, content), title)!!
    }
  }

  override fun createComponentPopupBuilder(
    content: JComponent,
    preferableFocusComponent: JComponent?
  ): ComponentPopupBuilder
  {
    val session = ClientSessionsUtil.getCurrentSession(application)
    // The stock builder is created before the session check and passed into
    // BackendComponentBePopupBuilder in both wrapped cases. A local session with no matching
    // handler gets this builder back unchanged.
    val originalBuilder = super.createComponentPopupBuilder(content, preferableFocusComponent)
    if (session.isLocal) {
      // For a local session, wrapping happens only when a BackendBePopupReflectionHandler
      // extension accepts this session and the currently running action id. The first such handler
      // is the one that gets used.
      val handler = BackendBePopupReflectionHandler.EP.findFirstSafe {
        it.shouldBeReflected(session, currentActionId)
      } ?: return originalBuilder

      return BackendComponentBePopupBuilder(content, session, originalBuilder, preferableFocusComponent, handler)
    }

    // Remote sessions are always wrapped, and no reflection handler is passed.
    return BackendComponentBePopupBuilder(content, session, originalBuilder, preferableFocusComponent)
  }

  override fun createActionGroupPopup(
    title: String?,
    actionGroup: ActionGroup,
    dataContext: DataContext,
    selectionAidMethod: JBPopupFactory.ActionSelectionAid?,
    showDisabledActions: Boolean
  ): ListPopup {
    val session = ClientSessionsUtil.getCurrentSession(application)
    if (session.isLocal) {
      return super.createActionGroupPopup(
        title,
        actionGroup,
        dataContext,
        selectionAidMethod,
        showDisabledActions
      )
    }

    // Same mapping as the overload above: ALPHA_NUMBERING sets both numbering flags, NUMBERING
    // sets only showNumbers, and MNEMONICS sets only honorMnemonics.
    val showNumbers =
      selectionAidMethod == JBPopupFactory.ActionSelectionAid.ALPHA_NUMBERING ||
          selectionAidMethod == JBPopupFactory.ActionSelectionAid.NUMBERING

    val useAlphaNumbering = selectionAidMethod == JBPopupFactory.ActionSelectionAid.ALPHA_NUMBERING
    val honorMnemonics = selectionAidMethod == JBPopupFactory.ActionSelectionAid.MNEMONICS

    // Disposal callback, row limit, preselection and action place are not passed here, so
    // BeActionGroupPopup uses its constructor defaults for them.
    return BeActionGroupPopup(
      session,
      title,
      actionGroup,
      dataContext,
      showNumbers,
      useAlphaNumbering,
      showDisabledActions,
      honorMnemonics
    ).getPopup(BeChildPopupBehavior.ShowOnButtonClick)
  }

  override fun createPopupChooserBuilder(table: JTable): PopupChooserBuilder<*> {
    val session = ClientSessionsUtil.getCurrentSession(application)
    if (session.isLocal) {
      return super.createPopupChooserBuilder(table)
    }

    // The type parameter is Any? because a table gives the builder no item type.
    return BackendBePopupChooserBuilder<Any?>(session, table)
  }

  @Deprecated("Deprecated in Java")
  override fun <T: Any?> createListPopupBuilder(list: JList<T>): PopupChooserBuilder<T> {
    val session = ClientSessionsUtil.getCurrentSession(application)
    if (session.isLocal) {
      return super.createListPopupBuilder(list)
    }

    // The caller's JList is handed over as is, so the element type T carries through to the remote
    // builder.
    return BackendBePopupChooserBuilder<T>(session, list)
  }

  override fun <T> createPopupChooserBuilder(list: List<T>): IPopupChooserBuilder<T> {
    val session = ClientSessionsUtil.getCurrentSession(application)
    if (session.isLocal) {
      return super.createPopupChooserBuilder(list)
    }

    // The plain list is wrapped in a CollectionListModel and a JBList, so the same JList-based
    // chooser builder serves this overload too.
    val model = CollectionListModel(list)
    val jbList = JBList(model)
    return BackendBePopupChooserBuilder(session, jbList)
  }

  override fun createConfirmation(
    title: String?,
    yesText: String?,
    noText: String?,
    onYes: Runnable?,
    onNo: Runnable?,
    defaultOptionIndex: Int
  ): ListPopup {
    val session = ClientSessionsUtil.getCurrentSession(application)
    if (session.isLocal) {
      return super.createConfirmation(title, yesText, noText, onYes, onNo, defaultOptionIndex)
    }

    // For a remote session, the confirmation becomes a two-item chooser of yesText and noText. A
    // null title becomes an empty string.
    return createPopupChooserBuilder(mutableListOf(yesText, noText))
      .setTitle(title ?: "")
      .setMovable(false)
      .setResizable(false)
      .setRequestFocus(true)
      .setItemChosenCallback { item ->
        val runnable = if (item == yesText) onYes else onNo
        runnable?.run()
      }.createPopup()
      .let { popup ->
        object : ListPopup, JBPopup by popup {
          override fun getListStep(): ListPopupStep<*> = TODO("Not yet implemented")
          override fun handleSelect(handleFinalChoices: Boolean) = TODO("Not yet implemented")
          override fun handleSelect(handleFinalChoices: Boolean, e: InputEvent?) = TODO("Not yet implemented")
          override fun setHandleAutoSelectionBeforeShow(autoHandle: Boolean) = TODO("Not yet implemented")
          override fun addListSelectionListener(listSelectionListener: ListSelectionListener) = TODO("Not yet implemented")
        }
      }
  }

  // Delegates straight to super with no session check, so local and remote callers get the same
  // step.
  override fun createActionsStep(
    actionGroup: ActionGroup,
    dataContext: DataContext,
    actionPlace: String?,
    showNumbers: Boolean,
    showDisabledActions: Boolean,
    title: String?,
    component: Component?,
    honorActionMnemonics: Boolean,
    defaultOptionIndex: Int,
    autoSelectionEnabled: Boolean
  ): ListPopupStep<PopupFactoryImpl.ActionItem?> =
    super.createActionsStep(
      actionGroup,
      dataContext,
      actionPlace,
      showNumbers,
      showDisabledActions,
      title,
      component,
      honorActionMnemonics,
      defaultOptionIndex,
      autoSelectionEnabled
    )

  // The remote wrapper receives two popups created from the same step. One is the first
  // constructor argument; the other goes to BeWizardPopupContentProvider together with the
  // button-click child behavior.
  override fun createListPopup(step: ListPopupStep<Any>): ListPopup {
    val session = ClientSessionsUtil.getCurrentSession(application)
    if(session.isLocal) {
      return super.createListPopup(step)
    }

    return BeListPopupImpl(
      session,
      super.createListPopup(step),
      BeWizardPopupContentProvider(session, super.createListPopup(step), BeChildPopupBehavior.ShowOnButtonClick)
    )
  }

  // The remote branch builds its popups the same way as the single-argument overload.
  override fun createListPopup(step: ListPopupStep<Any>, maxRowCount: Int): ListPopup {
    val session = ClientSessionsUtil.getCurrentSession(application)
    if(session.isLocal) {
      return super.createListPopup(step, maxRowCount)
    }

    return BeListPopupImpl(
      session,
      super.createListPopup(step),
      BeWizardPopupContentProvider(session, super.createListPopup(step), BeChildPopupBehavior.ShowOnButtonClick)
    )
  }

  override fun createListPopup(
    project: Project,
    step: ListPopupStep<Any>,
    cellRendererProducer: Function<in ListCellRenderer<*>, out ListCellRenderer<*>>,
  ): ListPopup {
    val session = ClientSessionsUtil.getCurrentSession(application)
    if(session.isLocal) {
      return super.createListPopup(project, step, cellRendererProducer)
    }

    // Both popups here are created with the caller's project and cellRendererProducer.
    return BeListPopupImpl(
      session,
      super.createListPopup(project, step, cellRendererProducer),
      BeWizardPopupContentProvider(session, super.createListPopup(project, step, cellRendererProducer), BeChildPopupBehavior.ShowOnButtonClick)
    )
  }

  // Tree popups exist only for local sessions; a remote caller gets UnsupportedOperationException.
  override fun createTree(parent: JBPopup?, aStep: TreePopupStep<*>, parentValue: Any?): TreePopup {
    val session = ClientSessionsUtil.getCurrentSession(application)
    if(session.isLocal) {
      return super.createTree(parent, aStep, parentValue)
    }
    else throw UnsupportedOperationException("This feature is not supported yet.")
  }

  override fun createTree(aStep: TreePopupStep<*>): TreePopup {
    val session = ClientSessionsUtil.getCurrentSession(application)
    if(session.isLocal) {
      return super.createTree(aStep)
    }
    else throw UnsupportedOperationException("This feature is not supported yet.")
  }

  // Remote sessions get an RdBalloonBuilder bound to the session; local ones get the inherited
  // builder, asserted non-null.
  override fun createBalloonBuilder(content: JComponent): BalloonBuilder {
    val session = ClientSessionsUtil.getCurrentSession(application)
    if (session.isLocal) {
      return super.createBalloonBuilder(content)!!
    } else {
      return RdBalloonBuilder(session, content)
    }
  }

  override fun createHtmlTextBalloonBuilder(
    htmlContent: String,
    icon: Icon?,
    textColor: Color?,
    fillColor: Color?,
    listener: HyperlinkListener?
  ): BalloonBuilder {
    val session = ClientSessionsUtil.getCurrentSession(application)
    if (session.isLocal) {
      return super.createHtmlTextBalloonBuilder(htmlContent, icon, textColor, fillColor, listener)
    }
    else {
      // For a remote session, the HTML text goes into a new JEditorPane with no border. The
      // hyperlink listener is attached only when one is given.
      val pane = JEditorPane().apply {
        text = htmlContent
        border = null
        background = fillColor
        if (listener != null) {
          addHyperlinkListener(listener)
        }
      }

      val builder = RdBalloonBuilder(session, pane)
      // The fill color reaches the builder only when it is non-null, whereas the pane background
      // above is set to fillColor even when it is null.
      if (fillColor != null) {
        builder.setFillColor(fillColor)
      }

      return builder
    }
  }

  // Like createTree, this throws UnsupportedOperationException for remote sessions instead of
  // answering.
  override fun isBestPopupLocationVisible(editor: Editor): Boolean {
    val session = ClientSessionsUtil.getCurrentSession(application)
    if(session.isLocal) {
      return super.isBestPopupLocationVisible(editor)
    }
    else throw UnsupportedOperationException("This feature is not supported yet.")
  }

  // Only local sessions get a computed center point; remote callers get
  // UnsupportedOperationException.
  override fun getCenterOf(container: JComponent?, content: JComponent?): Point {
    val session = ClientSessionsUtil.getCurrentSession(application)
    if(session.isLocal) {
      return super.getCenterOf(container, content)
    }
    else throw UnsupportedOperationException("This feature is not supported yet.")
  }

  override fun isPopupActive(): Boolean {
    val session = ClientSessionsUtil.getCurrentSession(application)
    if(session.isLocal) {
      return super.isPopupActive()
    }

    // A remote session counts as having an active popup while its popup model lists at least one
    // active popup.
    val modelHost = BackendPopupModelHost.getInstance(session)
    return modelHost.uiModel.activePopups.isNotEmpty()
  }

  override fun guessBestPopupLocation(editor: Editor): RelativePoint {
    // Runs the inherited guess for every session, with no session check, then rewraps its
    // component and coordinates as a ClientRelativePoint. For example, a point at (120, 40) on the
    // editor component comes back as ClientRelativePoint(component, 120, 40).
    val defaultPoint = super.guessBestPopupLocation(editor)
    return ClientRelativePoint(defaultPoint.originalComponent, defaultPoint.originalPoint.x, defaultPoint.originalPoint.y)
  }

  override fun getParentBalloonFor(c: Component?): Balloon? {
    val session = ClientSessionsUtil.getCurrentSession(application)
    if(session.isLocal) {
      return super.getParentBalloonFor(c)
    }
    else {
      // Remote sessions get null plus a debug log entry instead of the inherited answer.
      logger.debug("This feature might access UI.")
      return null
    }
  }

  // Unlike the neighbouring queries, the remote branch here returns null without logging.
  override fun getChildFocusedPopup(parent: Component?): JBPopup? {
    val session = ClientSessionsUtil.getCurrentSession(application)
    if(session.isLocal) {
      return super.getChildFocusedPopup(parent)
    }
    else return null
  }

  override fun isChildPopupFocused(parent: Component?): Boolean {
    val session = ClientSessionsUtil.getCurrentSession(application)
    if(session.isLocal) {
      return super.isChildPopupFocused(parent)
    }
    else {
      // The remote branch reports that no child popup is focused and logs at debug level.
      logger.debug("This feature might access UI.")
      return false
    }
  }

  override fun getChildPopups(component: Component): List<JBPopup?> {
    val session = ClientSessionsUtil.getCurrentSession(application)
    if(session.isLocal) {
      return super.getChildPopups(component)
    }
    else {
      // Remote callers get an empty list, so code that iterates over child popups does nothing for
      // them.
      logger.debug("This feature might access UI.")
      return emptyList()
    }
  }
}
