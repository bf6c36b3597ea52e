package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component

/**
 * Converts components of a class its own way for the sessions it applies to, before the class's
 * converter; a null result leaves the component to [converter].
 */
interface BeConversionHandler<T : Component> {
  /**
   * Return null to leave the component to converter, the class's own converter.
   */
  fun convert(component: T, trackOptions: TrackOptions, lifetime: Lifetime, converter: RdConverter<in T>): BeControl?

  fun isApplicable(component: T, appSession: ClientAppSession): Boolean
}
