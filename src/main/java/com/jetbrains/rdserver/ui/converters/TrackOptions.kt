package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.ComponentId
import java.awt.Component

/**
 * Whether a converted control may be shared between clients (an editor is copied per client when
 * it may), the component id it was converted under, and where it goes.
 */
data class ConversionSettings(
  val canBeShared: Boolean,
  val parentHierarchyId: ComponentId?,
  val conversionContext: BeConversionContext,
)

/**
 * How one conversion for a client session follows changes: component changes pushed to the model
 * ([componentChangeTrack]) and the client's model changes applied to the component
 * ([modelChangeTrack]), each with hooks around it; [modelChangeComponentProvider] gives the
 * component a model change goes to, when not the converted one.
 *
 * Callers name some values in several ways: the session also as [productUiSession]; the context as
 * `context`, `conversionContext` or `componentType`; [enabled] false turns model tracking off;
 * `childReloader` and `recreateChildForChangedParent` are the component provider and the after
 * hook of a model change; the component so reloaded is shared (a table's one cell editor), so its
 * own changes are not followed. `isShowAsTrailer` and `shouldSynchronizeSelection` change nothing here.
 */
class TrackOptions(
  session: ClientAppSession? = null,
  componentChangeTrack: Boolean = true,
  val beforeComponentChange: (() -> Unit)? = null,
  val afterComponentChange: (() -> Unit)? = null,
  modelChangeTrack: Boolean = true,
  val beforeModelChange: (() -> Unit)? = null,
  afterModelChange: (() -> Unit)? = null,
  modelChangeComponentProvider: (() -> Component?)? = null,
  context: BeConversionContext? = null,
  conversionContext: BeConversionContext? = null,
  componentType: BeConversionContext? = null,
  isShared: Boolean = true,
  parentId: ComponentId? = null,
  productUiSession: ClientAppSession? = null,
  enabled: Boolean = true,
  childReloader: (() -> Component)? = null,
  recreateChildForChangedParent: (() -> Unit)? = null,
  @Suppress("UNUSED_PARAMETER") isShowAsTrailer: Boolean = false,
  @Suppress("UNUSED_PARAMETER") shouldSynchronizeSelection: Boolean = true,
) {
  /**
   * session wins over productUiSession; the constructor throws when both are null.
   */
  val session: ClientAppSession = requireNotNull(session ?: productUiSession) { "No session to convert for" }
  /**
   * Whenever childReloader is given, component tracking is off, whatever componentChangeTrack
   * says, because the reloaded child is shared.
   */
  val componentChangeTrack: Boolean = componentChangeTrack && childReloader == null
  /**
   * enabled false turns model tracking off even when modelChangeTrack is true.
   */
  val modelChangeTrack: Boolean = modelChangeTrack && enabled
  /**
   * An explicit afterModelChange wins over recreateChildForChangedParent.
   */
  val afterModelChange: (() -> Unit)? = afterModelChange ?: recreateChildForChangedParent
  /**
   * An explicit provider wins over childReloader.
   */
  val modelChangeComponentProvider: (() -> Component?)? = modelChangeComponentProvider ?: childReloader
  /**
   * The context is the first non-null of context, conversionContext and componentType, else
   * DEFAULT.
   */
  val conversionSettings: ConversionSettings =
    ConversionSettings(isShared, parentId, context ?: conversionContext ?: componentType ?: BeConversionContext.DEFAULT)

  /**
   * A new instance with only the context changed; session, tracking flags and hooks are kept.
   */
  fun copy(context: BeConversionContext): TrackOptions = withSettings(conversionSettings.copy(conversionContext = context))

  fun mutate(parentId: ComponentId?): TrackOptions = withSettings(conversionSettings.copy(parentHierarchyId = parentId))

  /**
   * Passes the already-resolved values and no aliases. componentChangeTrack, already lowered for a
   * childReloader, stays lowered, and enabled is already folded into modelChangeTrack.
   */
  private fun withSettings(settings: ConversionSettings) = TrackOptions(
    session, componentChangeTrack, beforeComponentChange, afterComponentChange, modelChangeTrack, beforeModelChange,
    afterModelChange, modelChangeComponentProvider, context = settings.conversionContext, isShared = settings.canBeShared,
    parentId = settings.parentHierarchyId,
  )
}
