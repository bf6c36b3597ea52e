/*
 * Looks up localized messages in one shared DynamicBundle, substituting the given parameters into
 * each message.
 */
package com.jetbrains.rdserver

import com.intellij.DynamicBundle

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

/**
 * Used both by the bundle instance and by the PropertyKey annotation, so keys are checked against
 * the same bundle they are loaded from.
 */
private const val BUNDLE = "messages.SplitBackendBundle"

@ApiStatus.Internal
object SplitBackendBundle {
  private val instance = DynamicBundle(SplitBackendBundle::class.java, BUNDLE)

  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): @Nls String {
    return instance.getMessage(key, *params)
  }

}
