@file:JvmName("BePopupSettingsKt")

package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.openapi.diagnostic.logger

/**
 * Logger of the package, named after BePopupSettings.
 */
internal val logger = logger<BePopupSettings>()
