/*
 * Holds the single highlighter properties instance, created with the "IJ.DECLARATIVE.INLAY" key,
 * that BackendDeclarativeInlayModelCreator attaches to every model it builds.
 */
@file:JvmName("BackendDeclarativeInlayModelCreatorKt")

package com.jetbrains.rdserver.daemon.inlays

import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties
import com.jetbrains.rdserver.daemon.BackendHighlighterRegistrationsHost

internal val PROPERTIES: HighlighterProperties = BackendHighlighterRegistrationsHost.createDefaultProperties("IJ.DECLARATIVE.INLAY")
