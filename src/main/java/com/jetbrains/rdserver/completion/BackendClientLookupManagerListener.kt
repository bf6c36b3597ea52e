/*
 * Bridges a local completion lookup to a remote client. When a LookupImpl becomes active in a
 * remote session, a protocol lookup model is created and linked both ways with the lookup through
 * wrappers. The model is then published on the editor's lookup model property and a create step is
 * sent to the client. The lookup's nested lifetime and disposal control teardown: disposing the
 * lookup clears the published model if it is still current, and replacing the published model
 * hides the local lookup. Completion phase events drive the model's calculating flag.
 */
package com.jetbrains.rdserver.completion

import com.intellij.codeInsight.completion.CompletionPhaseListener
import com.intellij.codeInsight.completion.NewRdCompletionSupport
import com.intellij.codeInsight.lookup.CharFilter
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupManagerListener
import com.intellij.codeInsight.lookup.LookupMayHaveCustomPreviewProvider
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.rd.util.setSuspend
import com.intellij.openapi.util.Disposer
import com.intellij.util.PlatformUtils
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.ide.model.RdLookupCreateStep
import com.jetbrains.rd.ide.completion.LookupImplWrapper
import com.jetbrains.rd.ide.completion.LookupModelWrapper
import com.jetbrains.rd.ide.completion.LookupWrapperListener
import com.jetbrains.rd.ide.model.CustomLookupModel
import com.jetbrains.rd.ui.completion.RdLookupItemBase
import com.jetbrains.rd.ui.completion.SelectionAwareDummyArranger
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.editors.lookupModel
import com.jetbrains.rdserver.requests.getEngine
import com.jetbrains.rdserver.ui.intentions.toRd
import java.lang.invoke.MethodHandles
import java.util.concurrent.atomic.AtomicInteger
import org.jetbrains.concurrency.Promises

@Suppress("UnstableApiUsage")
class BackendClientLookupManagerListener : LookupManagerListener {
  companion object {
    /**
     * Shared by every lookup, so each created model gets a distinct, increasing id; the first id
     * is 1.
     */
    private val lookupModelCounter = AtomicInteger(0)

    /**
     * Items are converted into an already resolved promise, while presentations are converted
     * asynchronously; the lookup may be null for callers that have no LookupImpl.
     */
    fun createLookupModelWrapper(lookupModel: CustomLookupModel, lookupProperty: IProperty<CustomLookupModel?>, lookupLifetime: Lifetime, lookup: LookupImpl? = null): LookupModelWrapper {
      return LookupModelWrapper(lookupModel, lookupProperty, lookupLifetime,
                                { items -> Promises.resolvedPromise(items.map { RdLookupItemBase(it) })},
                                { presentation -> convertToProtocolAsync(presentation, lookup)})
    }

    fun createCustomLookupModel(ownerId: ClientId, suppressDefaultCharFilters: Boolean, mayHaveCustomPreview: Boolean = false): CustomLookupModel {
      val lookupModel = CustomLookupModel(
        lookupModelCounter.incrementAndGet(),
        ownerId.value,
        PlatformUtils.isRider(),
        suppressDefaultCharFilters
      )
      lookupModel.mayHaveCustomPreview.set(mayHaveCustomPreview)
      // Default preview handler yields no preview
      lookupModel.previewItem.setSuspend { _, _ ->
        null
      }
      return lookupModel
    }
  }

  /**
   * New-frontend lookups, null and non-LookupImpl lookups return early; the old lookup is not
   * touched here because its disposal registration handles its teardown.
   */
  override fun activeLookupChanged(oldLookup: Lookup?, newLookup: Lookup?) {
    if (newLookup != null && NewRdCompletionSupport.getInstance().isNewFrontendLookup(newLookup)) {
      return
    }

    val lookup = newLookup as? LookupImpl ?: return
    bindLookupModel(lookup.session, lookup, lookup.topLevelEditor)
  }

  private fun bindLookupModel(session: ClientProjectSession, lookup: LookupImpl, editor: Editor) {
    // A local session has no client to mirror the lookup to.
    if (!session.isRemote) return

    val editorLookupModel = editor.lookupModel
    if (editorLookupModel == null) {
      if (logger.isTraceEnabled)
        logger.trace("No lookup model on $editor")
      return
    }

    // The owner is whichever client is current when the lookup becomes active.
    val ownerId = ClientId.current
    val mayHaveCustomPreview = LookupMayHaveCustomPreviewProvider.mayHaveCustomPreview(lookup)
    // Suppression of default char filters comes from the lookup's user data and is false when
    // unset.
    val customLookupModel = createCustomLookupModel(ownerId, lookup.getUserData(CharFilter.CUSTOM_DEFAULT_CHAR_FILTERS) ?: false, mayHaveCustomPreview)
    // Replaces the default null preview with one computed from this lookup for the requested item
    // id.
    customLookupModel.previewItem.setSuspend { lifetime, id -> getCustomPreview(lifetime, session, editor, lookup, id)?.toRd() }
    // Ends with the lookup and bounds the wrapper subscriptions and the advise below.
    val lookupLifetime = lookup.defineNestedLifetime()
    val lookupModelWrapper = createLookupModelWrapper(customLookupModel, editorLookupModel.customLookup, lookupLifetime, lookup)
    val lookupImplWrapper = LookupImplWrapper(lookup, true) { SelectionAwareDummyArranger() }
    // Mirroring runs both ways: all local lookup changes flow to the model, but only
    // mouse-released and polled events flow back from the model.
    lookupModelWrapper.mirrorFrom(lookupImplWrapper)
    lookupImplWrapper.mirrorFrom(lookupModelWrapper, LookupWrapperListener.EventMask(mouseReleased = true, polled = true))

    if (logger.isTraceEnabled)
      logger.trace("addLookupModel: call textControlModel.lookupModel.set(...), lookup id=${customLookupModel.id})")

    // The connection is tied to the lookup, so it reports completion progress to this model
    // until the lookup is disposed.
    ApplicationManager.getApplication().messageBus.connect(lookup).subscribe(CompletionPhaseListener.TOPIC, CompletionPhaseListener { isCompletionRunning ->
      customLookupModel.calculating.value = isCompletionRunning
    })
    // Clears the property only if it still holds this model, so a newer lookup's model on the same
    // editor is not wiped.
    Disposer.register(lookup, Disposable {
      if (editorLookupModel.customLookup.value == customLookupModel) {
        if (logger.isTraceEnabled) {
          logger.trace("removeLookupModel: call textControlModel.lookupModel.customLookup.set(null)")
        }
        editorLookupModel.customLookup.set(null)
      }
    })

    // Publishing before subscribing means the subscription starts with this model as its value, so
    // only a later replacement or reset hides the lookup.
    editorLookupModel.customLookup.set(customLookupModel)
    editorLookupModel.customLookup.advise(lookupLifetime) { model ->
      if (model != customLookupModel) {
        // A new model has appeared or the model has reset. In either case, the old local lookup is no longer relevant.
        if (logger.isTraceEnabled)
          logger.trace("textControlModel.lookupModel.customLookup.advise(lookupLifetime): a new model or null appeared. Close the old local lookup. old id=${customLookupModel.id}, new id=${model?.id})")
        lookup.hide()
      }
    }
    // The client is asked to create its side only after the model has been published.
    editor.sendLookupCreateStep(customLookupModel.id, session.appSession)
  }
}

private val logger = Logger.getInstance(MethodHandles.lookup().lookupClass())

/**
 * Does nothing when the editor has no synchronizer for the session; otherwise it pushes a single
 * create step, and use closes the accumulating session even if pushing throws.
 */
fun Editor.sendLookupCreateStep(lookupId: Int, session: ClientAppSession) {
  val synchronizer = BackendEditorHost.synchronizerForSession(this, session) ?: return
  val controlId = synchronizer.textControlId
  val engine = synchronizer.appSession.getEngine()
  engine.openAccumulatingSession(true, "Create lookup", ChangeReason.UNKNOWN, null).use {
    with(it.session.changeScope) {
      pushFeature(RdLookupCreateStep(lookupId, controlId))
    }
  }
}
