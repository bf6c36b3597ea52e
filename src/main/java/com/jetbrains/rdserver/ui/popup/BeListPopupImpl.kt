/*
 * Adapts a ListPopup to the backend popup base class: the superclass receives settings created
 * from the session plus the content provider, and every ListPopupWrapper member forwards to the
 * wrapped basePopup. State such as the step, selection handling, the final runnable and the
 * content therefore lives in the base popup, not here. The component and project lookups cast the
 * base popup and return null when it is not of the expected type.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.ui.popup.AbstractPopup
import com.intellij.ui.popup.list.ListPopupImpl
import com.intellij.ui.popup.list.ListPopupWrapper
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings
import com.jetbrains.rdserver.ui.popup.settings.BeWizardPopupContentProvider
import java.awt.Point
import java.awt.event.InputEvent
import javax.swing.JComponent
import javax.swing.event.ListSelectionListener

internal open class BeListPopupImpl(
  session: ClientAppSession,
  private val basePopup: ListPopup,
  contentProvider: BeWizardPopupContentProvider
) : BackendBeAbstractPopup(
  BePopupSettings(session),
  contentProvider
), ListPopupWrapper {

  override fun getBasePopup(): ListPopup = basePopup

  override fun getListStep(): ListPopupStep<*> = getBasePopup().listStep

  override fun handleSelect(handleFinalChoices: Boolean) = getBasePopup().handleSelect(handleFinalChoices)

  override fun handleSelect(handleFinalChoices: Boolean, e: InputEvent?) = getBasePopup().handleSelect(handleFinalChoices, e)

  override fun setHandleAutoSelectionBeforeShow(autoHandle: Boolean) = getBasePopup().setHandleAutoSelectionBeforeShow(autoHandle)

  override fun addListSelectionListener(listSelectionListener: ListSelectionListener?) = getBasePopup().addListSelectionListener(listSelectionListener)

  override fun getContent(): JComponent = getBasePopup().content

  override fun setFinalRunnable(finalRunnable: Runnable?) = getBasePopup().setFinalRunnable(finalRunnable)

  /**
   * Null when the base popup is not a ListPopupImpl, for example any other ListPopup
   * implementation.
   */
  override fun getComponent(): JComponent? = (getBasePopup() as? ListPopupImpl)?.component

  override fun getLocationOnScreen(): Point = getBasePopup().locationOnScreen

  /**
   * Null when the base popup is not an AbstractPopup or when its project is null.
   */
  override fun getProject(): Project? = (getBasePopup() as? AbstractPopup)?.project
}
