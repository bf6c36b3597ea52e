package com.jetbrains.rdserver.status

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

/**
 * Shared logger for the status package, named after BackendStatusBarHost.
 */
internal val LOG: KLogger = KLoggers.logger(BackendStatusBarHost::class)
