/*
 * Entry points that turn an AWT component into a BeControl. Every toBeModel overload ends in the
 * registry singleton, and one of them first replaces the conversion context in the options.
 * toDirectTransferModel skips the registry and creates a direct transfer component, and only for
 * controller sessions.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ide.model.LuxLayoutSource
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.util.createDirectTransferComponent
import java.awt.Component
import java.awt.Window

fun Component.toBeModel(
  trackOptions: TrackOptions,
  lifetime: Lifetime,
): BeControl = RdConverterRegistry.getInstance().toBeModel(this, trackOptions, lifetime)

/**
 * Without a distinct JVM name, this function and the extension above would compile to the same
 * static signature (Component, TrackOptions, Lifetime) and clash.
 */
@JvmName("toBeModelOf")
fun toBeModel(component: Component, trackOptions: TrackOptions, lifetime: Lifetime): BeControl = component.toBeModel(trackOptions, lifetime)

/**
 * Same as the two-argument form, except the conversion uses a copy of the options whose context is
 * replaced.
 */
fun Component.toBeModel(
  trackOptions: TrackOptions,
  lifetime: Lifetime,
  context: BeConversionContext,
): BeControl = toBeModel(trackOptions.copy(context = context), lifetime)

/**
 * Returns null for a session that is not the controller, so callers must handle a missing model.
 */
fun Component.toDirectTransferModel(
  trackOptions: TrackOptions,
  lifetime: Lifetime,
  explicitOwner: Window? = null,
  useDialogHost: Boolean = true,
  layoutSource: LuxLayoutSource = LuxLayoutSource.Frontend,
  focusableOnFrontend: Boolean = true,
): BeControl? = if (trackOptions.session.isController) createDirectTransferComponent(
  lifetime, trackOptions.session, this, explicitOwner = explicitOwner,
  useDialogHost = useDialogHost, layoutSource = layoutSource, focusableOnFrontend = focusableOnFrontend,
) else null
