// Stand-in for the protocol library's IDE integration: the lifetime of a session or project, under this package's names.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.components.ComponentManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.intellij.openapi.rd.util.lifetime as componentLifetime

val ComponentManager.lifetime: Lifetime get() = componentLifetime

@JvmName("lifetimeOf")
fun ComponentManager.getLifetime(): Lifetime = componentLifetime
