/*
 * Sealed, so the delegates that BackendJbaInfoServiceImpl switches between form a closed set.
 */
package com.jetbrains.rdserver.jba

import com.intellij.ui.JBAccountInfoService

internal sealed interface BackendJbaInfoServiceDelegate : JBAccountInfoService
