/*
 * Holds the logger shared by the binder's debug messages.
 */
@file:JvmName("BackendMarkupModelBinderKt")

package com.jetbrains.rdserver.daemon

import com.intellij.openapi.diagnostic.Logger

internal val LOG: Logger = Logger.getInstance(BackendMarkupModelBinder::class.java)
