/*
 * One logger with a fixed category, used by RdServerStarter.start to report the listening address.
 */
package com.jetbrains.rdserver.startup

import com.intellij.openapi.diagnostic.Logger

internal val logger: Logger = Logger.getInstance("#com.jetbrains.rdserver.startup")
