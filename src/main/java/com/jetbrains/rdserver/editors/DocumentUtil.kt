/*
 * Extension helpers that find the client owning an Editor and the rd text control model attached
 * to it. clientId falls back to the local id when ClientEditorManager reports none, and isLocal
 * builds on that result. getTextControlExtension reads a sub-model from the editor's
 * TextControlModel, and the three properties use it, giving null when the editor has no model.
 */
package com.jetbrains.rdserver.editors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.ide.model.CompletionModel
import com.jetbrains.rd.ide.model.LookupModel
import com.jetbrains.rd.ide.model.ParameterInfoModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.model.completionModel
import com.jetbrains.rd.ide.model.lookupModel
import com.jetbrains.rd.ide.model.parameterInfoModel
import com.jetbrains.rdserver.editors.BackendEditorHost.Companion.getTextControlModel
import com.jetbrains.rdserver.editors.BackendEditorHost.Companion.textControlIdForSession
import org.jetbrains.annotations.ApiStatus

/**
 * Forwards to textControlIdForSession() called with no arguments.
 */
@Deprecated("Use a version with a explicit session", ReplaceWith(
    "textControlIdForSession()",
    "com.jetbrains.rdserver.editors.BackendEditorHost.Companion.textControlIdForSession"
))
@ApiStatus.ScheduledForRemoval
public fun Editor.getTextControlId(): TextControlId? = textControlIdForSession()

public fun Editor.clientId(): ClientId = ClientEditorManager.getClientId(this) ?: ClientId.localId
/**
 * Both clientId functions would compile to a static clientId(Editor) on the JVM, so this one is
 * renamed to avoid the clash.
 */
@JvmName("clientIdOf")
public fun clientId(editor: Editor): ClientId = editor.clientId()
public fun Editor.isLocal(): Boolean = ClientId.isLocal(clientId())

/**
 * The selector runs only when a model exists; otherwise null is returned without calling it.
 */
public fun <TExt : RdExtBase> Editor.getTextControlExtension(selector: TextControlModel.() -> TExt): TExt? {
    return getTextControlModel()?.let(selector)
}

public val Editor.parameterInfoModel: ParameterInfoModel? get() = getTextControlExtension { parameterInfoModel }
public val Editor.completionModel: CompletionModel? get() = getTextControlExtension { completionModel }
public val Editor.lookupModel: LookupModel? get() = getTextControlExtension { lookupModel }
