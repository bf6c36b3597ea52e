/*
 * Connects backend code vision lenses with a thin client over the rd protocol. Listener subscribes
 * to each bound editor's click signal and passes the ClickInfo to handleClick. handleClick finds
 * the matching lens in the editor's lens context and dispatches it to CodeVisionHost or
 * ProjectCodeVisionModel. Settings copies the project's code vision settings into
 * codeVisionSettingsModel on the UI thread, keeps them in step with later changes, and then marks
 * providers as loaded.
 */
package com.jetbrains.rdserver.daemon.inlays

import com.intellij.codeInsight.codeVision.CodeVisionEntry
import com.intellij.codeInsight.codeVision.CodeVisionHost
import com.intellij.codeInsight.codeVision.codeVisionEntryMouseEventKey
import com.intellij.codeInsight.codeVision.codeVisionEntryOnHighlighterKey
import com.intellij.codeInsight.codeVision.lensContext
import com.intellij.codeInsight.codeVision.ui.model.ProjectCodeVisionModel
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.model.ClickInfo
import com.jetbrains.rd.ide.model.CodeVisionAnchorKind
import com.jetbrains.rd.ide.model.CodeVisionProviderModel
import com.jetbrains.rd.ide.model.CodeVisionRelativeOrdering
import com.jetbrains.rd.ide.model.CodeVisionRelativeOrderingAfter
import com.jetbrains.rd.ide.model.CodeVisionRelativeOrderingBefore
import com.jetbrains.rd.ide.model.CodeVisionRelativeOrderingFirst
import com.jetbrains.rd.ide.model.CodeVisionRelativeOrderingLast
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.model.codeVisionModel
import com.jetbrains.rd.ide.model.codeVisionSettingsModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rdserver.actions.ClientMouseEvent
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.editors.BackendEditorHostListener
import java.awt.event.MouseEvent
import com.intellij.codeInsight.codeVision.CodeVisionAnchorKind as IntelliJCodeVisionAnchorKind
import com.intellij.codeInsight.codeVision.CodeVisionRelativeOrdering as IntelliJCodeVisionProviderRelativeOrdering

/**
 * One instance per client project session; getInstance resolves it through session.service, so
 * every editor of that session shares it.
 */
class BackendCodeVisionHost(val session: ClientProjectSession) {
  companion object {
    private val LOG = Logger.getInstance(BackendCodeVisionHost::class.java)

    fun getInstance(session: ClientProjectSession) = session.service<BackendCodeVisionHost>()
  }

  /**
   * Rebuilds the clicked range from the client's offsets and looks up the lens. If no lens
   * matches, it returns without doing anything. A null actionId means a plain lens click; any
   * other id is passed on as an extra action with that id.
   */
  fun handleClick(clickInfo: ClickInfo, editor: Editor) {
    // The range must equal a marker's textRange exactly, since findClickedLens compares the two
    // with ==.
    val clickedEntryRange = TextRange(clickInfo.range.startOffset, clickInfo.range.endOffset)
    val lensToClick = findClickedLens(editor, clickedEntryRange, clickInfo) ?: return

    // the synthesized mouse event is attached to the clicked entry as user data for the click handlers
    val mouseEvent = ClientMouseEvent(editor.contentComponent, MouseEvent.MOUSE_PRESSED, 1, 0,
      clickInfo.point.x, clickInfo.point.y, 1, true, MouseEvent.BUTTON1, editor.contentComponent.visibleRect)

    // The event is stored on the entry before dispatch so that handlers reading
    // codeVisionEntryMouseEventKey find it. Each click overwrites the previous event.
    lensToClick.putUserData(codeVisionEntryMouseEventKey, mouseEvent)
    val actionId = clickInfo.actionId
    if (actionId == null) {
      session.project.service<CodeVisionHost>().handleLensClick(editor, clickedEntryRange, lensToClick)
    }
    else {
      session.project.service<ProjectCodeVisionModel>().handleLensExtraAction(editor, clickedEntryRange, lensToClick, actionId)
    }
  }

  /**
   * Binding happens once, on the UI thread, within the service lifetime.
   */
  class Settings(session: ClientProjectSession) : LifetimedService() {
    init {
      serviceLifetime.launchOnUi {
        bindWithModel(session)
      }
    }

    /**
     * Any ordering subclass not listed here throws IllegalStateException, which stops
     * bindWithModel before providersLoaded is set.
     */
    private fun IntelliJCodeVisionProviderRelativeOrdering.toRdModel(): CodeVisionRelativeOrdering {
      return when (this) {
        is IntelliJCodeVisionProviderRelativeOrdering.CodeVisionRelativeOrderingAfter -> CodeVisionRelativeOrderingAfter(id)
        is IntelliJCodeVisionProviderRelativeOrdering.CodeVisionRelativeOrderingBefore -> CodeVisionRelativeOrderingBefore(id)
        is IntelliJCodeVisionProviderRelativeOrdering.CodeVisionRelativeOrderingFirst -> CodeVisionRelativeOrderingFirst()
        is IntelliJCodeVisionProviderRelativeOrdering.CodeVisionRelativeOrderingLast -> CodeVisionRelativeOrderingLast()
        else -> error("Cannot find matching code vision lens ordering for ${this::class.java} to convert into rd model")
      }
    }

    /**
     * Any anchor kind not listed throws in the same way, which also stops the binding partway.
     */
    private fun IntelliJCodeVisionAnchorKind.toRdModel(): CodeVisionAnchorKind = when(this) {
      IntelliJCodeVisionAnchorKind.Top -> CodeVisionAnchorKind.Top
      IntelliJCodeVisionAnchorKind.Default -> CodeVisionAnchorKind.Default
      IntelliJCodeVisionAnchorKind.NearScroll -> CodeVisionAnchorKind.NearScroll
      IntelliJCodeVisionAnchorKind.Right -> CodeVisionAnchorKind.Right
      IntelliJCodeVisionAnchorKind.EmptySpace -> CodeVisionAnchorKind.EmptySpace
      else -> error("No matching for $this")
    }

    /**
     * Returns early if there is no protocol or no settings model, and then providersLoaded is
     * never set. Providers are registered first, followed by the disabled set, group positions and
     * scalar settings.
     */
    private fun bindWithModel(session: ClientProjectSession) {
      val protocol = session.protocolModel.protocol ?: return
      val settingsModel = protocol.codeVisionSettingsModel ?: return
      val settings = session.project.service<CodeVisionHost>()

      val projectSettings = settings.lifeSettingModel
      settings.providers.forEach { provider ->
        val providerModel = CodeVisionProviderModel(provider.name,
          provider.relativeOrderings.map { it.toRdModel() },
          provider.defaultAnchor.toRdModel(),
          provider.groupId,
          true)
        // A provider starts enabled unless its id is already in the disabled set. For example, if
        // "x" is in disabledCodeVisionProviderIds, the provider with id "x" starts with isEnabled
        // false.
        providerModel.isEnabled.set(!projectSettings.disabledCodeVisionProviderIds.contains(provider.id))
        settingsModel.providers[provider.id] = providerModel
      }

      // These subscriptions last for the session lifetime, not the service lifetime.
      val projectLifetime = session.lifetime
      // The current disabled ids are copied first; the advise below then mirrors each later add or
      // remove.
      settingsModel.disabledProviderIds.addAll(projectSettings.disabledCodeVisionProviderIds)
      projectSettings.disabledCodeVisionProviderIds.advise(projectLifetime) { changeEvent ->
        when (changeEvent.kind) {
          AddRemove.Add -> settingsModel.disabledProviderIds.add(changeEvent.value)
          AddRemove.Remove -> settingsModel.disabledProviderIds.remove(changeEvent.value)
        }
      }

      // The same pattern as the disabled ids: first an initial copy with each position converted,
      // then add/remove mirroring keyed by group.
      settingsModel.codeVisionGroupToPosition.putAll(projectSettings.codeVisionGroupToPosition.map { (group, position) -> group to position.toRdModel() })
      projectSettings.codeVisionGroupToPosition.adviseAddRemove(projectLifetime) { addRemove, key, value ->
        when (addRemove) {
          AddRemove.Add -> settingsModel.codeVisionGroupToPosition[key] = value.toRdModel()
          AddRemove.Remove -> settingsModel.codeVisionGroupToPosition.remove(key)
        }
      }

      // Metric counts are forwarded unchanged as each value is delivered.
      projectSettings.visibleMetricsAboveDeclarationCount.advise(projectLifetime) { visibleAboveCount -> settingsModel.visibleMetricsAboveDeclarationCount.set(visibleAboveCount) }
      projectSettings.visibleMetricsNextToDeclarationCount.advise(projectLifetime) { visibleNextCount -> settingsModel.visibleMetricsNextToDeclarationCount.set(visibleNextCount) }

      projectSettings.isEnabled.advise(projectLifetime) { isEnabled -> settingsModel.codeVisionEnabled.set(isEnabled) }
      projectSettings.defaultPosition.advise(projectLifetime) { position -> settingsModel.defaultPosition.set(position.toRdModel()) }

      // Set last, so the client sees this flag only after all the values above have been written.
      settingsModel.providersLoaded.set(true)
    }
  }

  /**
   * Registered per bound editor; it turns client clicks into backend lens handling.
   */
  class Listener : BackendEditorHostListener {
    override fun editorBound(
      lifetime: Lifetime,
      appSession: ClientAppSession,
      projectSession: ClientProjectSession?,
      textControlId: TextControlId,
      editorModel: TextControlModel,
      editor: Editor
    ) {
      // Editors with no project session get no click subscription.
      projectSession ?: return
      // The subscription ends with the editor's lifetime. Each click runs handleClick inside a
      // write-intent read action.
      editorModel.codeVisionModel.clicked.advise(lifetime) { clickInfo -> WriteIntentReadAction.run { getInstance(projectSession).handleClick(clickInfo, editor) } }
    }
  }

  /**
   * A marker matches only if its range equals clickedEntryRange and the entry stored on it has
   * providerId equal to clickInfo.entryId. For example, two lenses on the same range from
   * different providers are told apart by entryId. If the editor has no lensContext, this returns
   * null without logging.
   */
  private fun findClickedLens(selectedEditor: Editor, clickedEntryRange: TextRange, clickInfo: ClickInfo): CodeVisionEntry? {
    val lensContext = selectedEditor.lensContext ?: return null
    val marker: RangeMarker? = lensContext.validResult.firstOrNull {
      it.textRange == clickedEntryRange && it.getUserData(codeVisionEntryOnHighlighterKey)?.providerId == clickInfo.entryId
    }

    val lensToClick = marker?.getUserData(codeVisionEntryOnHighlighterKey)
    if (lensToClick != null) return lensToClick

    // Reached when no marker in validResult matches, or the matching marker carries no entry.
    LOG.error("Cannot find clicked lens. Thin client sent the following code vision lens click info = '$clickInfo', editor='$selectedEditor'")
    return null
  }
}
