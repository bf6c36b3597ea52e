@file:JvmName("BePopupSettingsKt")

package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.openapi.diagnostic.logger

/**
 * File-private logger named after BePopupSettings.
 */
private val logger = logger<BePopupSettings>()
