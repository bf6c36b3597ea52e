/*
 * Casts a configurable to a top-component provider or a configurable group, trying it as is and
 * then its wrapped configurable; the result is null when neither matches.
 */
package com.jetbrains.rdserver.options

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.options.UnnamedConfigurable
import com.intellij.openapi.options.ex.ConfigurableWrapper

fun Configurable.asTopComponentProvider() =
  this as? Configurable.TopComponentProvider
          ?: unwrapIfNeed() as? Configurable.TopComponentProvider

fun Configurable.asConfigurableGroup() =
  this as? ConfigurableGroup
          ?: unwrapIfNeed() as? ConfigurableGroup

/**
 * A wrapper holding no inner configurable returns itself.
 */
fun Configurable.unwrapIfNeed(): UnnamedConfigurable =
  when (this) {
    is ConfigurableWrapper -> this.configurable ?: this
    else -> this
  }
