package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Turns a host component into the control a client shows, kept in step with it while the lifetime
 * lives. Converters are registered by component class (see [RdConverterRegistry]).
 */
interface RdConverter<T> {
  fun convert(component: T, trackOptions: TrackOptions, lifetime: Lifetime): BeControl
}
