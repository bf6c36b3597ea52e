/*
 * One logger shared by this package, keyed by BackendEditorMouseHoverPopupHost.
 */
package com.jetbrains.rdserver.quickDoc

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger

internal val logger: Logger = logger<BackendEditorMouseHoverPopupHost>()
