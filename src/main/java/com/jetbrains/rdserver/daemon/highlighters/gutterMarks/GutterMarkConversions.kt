package com.jetbrains.rdserver.daemon.highlighters.gutterMarks

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.GutterIconRendererModel
import com.jetbrains.rd.ui.icons.toModel

/** The backend action id that a gutter popup group was built for, kept on its template presentation. */
internal val OriginalIdKey: Key<String> = Key.create("rdserver.gutter.originalActionId")

/** The icon and tooltip as the session's client sees them. */
fun GutterIconRenderer.toModel(session: ClientAppSession): GutterIconRendererModel =
  ClientId.withClientId(session.clientId) { GutterIconRendererModel(icon.toModel(), tooltipText) }
