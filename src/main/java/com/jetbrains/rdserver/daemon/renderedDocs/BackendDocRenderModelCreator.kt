package com.jetbrains.rdserver.daemon.renderedDocs

import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties
import com.jetbrains.rdserver.daemon.BackendHighlighterRegistrationsHost

/**
 * Shared by the doc fold and doc highlighter models.
 */
internal val PROPERTIES: HighlighterProperties = BackendHighlighterRegistrationsHost.createDefaultProperties("IJ.RENDER_DOC")
