/*
 * Builds a client hint in fluent style. The setters store hide flags, timeout and position
 * context. build converts the component for the popup context, translates the flags and sets the
 * context if one was given. sendHint then puts the hint into the client's collection under an id
 * that rises across the process, and removes it once the hint reports it was hidden.
 */
package com.jetbrains.rdserver.codeInsight.hint

import com.intellij.codeInsight.hint.HintManager
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.BeHint
import com.jetbrains.rd.ide.model.BeHintCollection
import com.jetbrains.rd.ide.model.BeHintDisplayFlags
import com.jetbrains.rd.ide.model.BeHintSettings
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JComponent

/**
 * Builds the protocol model of a hint whose content is [component], converted for [session] and
 * kept up to date while [lifetime] lives.
 */
class BeHintBuilder private constructor(private val session: ClientAppSession,
                                        private val component: JComponent,
                                        private val lifetime: LifetimeDefinition) {
  /**
   * A bit set of HintManager hide flags. Only three of them are passed on to the client.
   */
  @HintManager.HideFlags
  private var flags: Int = 0
  /**
   * Passed to the client as it is, and zero when never set.
   */
  private var timeout: Int = 0
  private var context: BePopupPositionContext? = null

  fun setFlags(@HintManager.HideFlags flags: Int): BeHintBuilder {
    this.flags = flags
    return this
  }

  fun setTimeout(timeout: Int): BeHintBuilder {
    this.timeout = timeout
    return this
  }

  fun setContext(context: BePopupPositionContext): BeHintBuilder {
    this.context = context
    return this
  }

  fun build(): BeHint {
    val content = component.toBeModel(TrackOptions(session, context = BeConversionContext.POPUP), lifetime)
    val hint = BeHint(content, BeHintSettings(convertFlagsToBe(flags), timeout))
    // Without a context, the hint's context property is left untouched.
    context?.let { hint.context.set(it) }
    return hint
  }

  companion object {
    /**
     * Shared by all builders, so ids are unique across sessions in this process. The first id
     * given out is 1.
     */
    private val hintIdCounter = AtomicInteger(0)

    fun new(session: ClientAppSession, component: JComponent, lifetime: LifetimeDefinition): BeHintBuilder =
      BeHintBuilder(session, component, lifetime)

    /** Shows [hint] on the client; it leaves the collection once either side hides it. */
    fun sendHint(hint: BeHint, hintCollection: BeHintCollection) {
      val id = hintIdCounter.incrementAndGet()
      // Subscribed before the hint is inserted, so a hide that arrives right after adding still
      // removes the entry. The subscription ends once it fires.
      hint.onHidden.adviseOnce(Lifetime.Eternal) { hintCollection.hints.remove(id) }
      hintCollection.hints[id] = hint
    }

    /** The hide flags that the client acts on by itself. */
    fun convertFlagsToBe(@HintManager.HideFlags flags: Int): List<BeHintDisplayFlags> = buildList {
      // For example, HIDE_BY_ESCAPE together with HIDE_BY_ANY_KEY gives HideByEscape then
      // HideByAnyKey, in that order. Any other set bit is dropped.
      if (flags and HintManager.HIDE_BY_ESCAPE != 0) add(BeHintDisplayFlags.HideByEscape)
      if (flags and HintManager.HIDE_BY_ANY_KEY != 0) add(BeHintDisplayFlags.HideByAnyKey)
      if (flags and HintManager.HIDE_BY_OTHER_HINT != 0) add(BeHintDisplayFlags.HideByOtherHint)
    }
  }
}
