/*
 * Decides whether a lookup may resist being hidden on change: new-frontend lookups never veto,
 * while others veto when any remote client session has a synchronizer for the lookup's top-level
 * editor.
 */
package com.jetbrains.rdserver.completion

import com.intellij.codeInsight.completion.NewRdCompletionSupport
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeInsight.lookup.impl.LookupImplVetoPolicy
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.util.application
import com.jetbrains.rdserver.editors.BackendEditorHost

class BackendLookupVetoPolicy : LookupImplVetoPolicy {
  override fun vetoesHidingOnChange(lookupImpl: LookupImpl): Boolean {
    if (NewRdCompletionSupport.getInstance().isNewFrontendLookup(lookupImpl)) return false
    val editor = lookupImpl.topLevelEditor
    return ClientSessionsUtil.sessions(application, ClientKind.REMOTE).any { BackendEditorHost.synchronizerForSession(editor, it) != null }
  }
}
