/*
 * Holds the values shared by the rendered-doc model creators, handler and listener.
 */
package com.jetbrains.rdserver.daemon.renderedDocs

import com.intellij.openapi.util.Key
import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties
import com.jetbrains.rd.ide.model.DocRenderExtModel
import com.jetbrains.rdserver.daemon.BackendHighlighterRegistrationsHost

/**
 * Default highlighter properties for the "IJ.RENDER_DOC" id, attached to both fold and highlighter
 * models.
 */
internal val PROPERTIES: HighlighterProperties = BackendHighlighterRegistrationsHost.createDefaultProperties("IJ.RENDER_DOC")

/**
 * The client's rendered-docs extension of an editor's markup model.
 */
internal val KEY: Key<DocRenderExtModel> = Key.create("DOC_RENDER_MODEL_EXTENSION_KEY")
