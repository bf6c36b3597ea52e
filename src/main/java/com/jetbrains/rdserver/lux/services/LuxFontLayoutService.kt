package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.editor.impl.view.FontLayoutService

/**
 * The font layout service of a remote-development host, put in place of [delegate]; it measures as
 * the delegate does.
 */
class LuxFontLayoutService(val delegate: FontLayoutService) : FontLayoutService()
