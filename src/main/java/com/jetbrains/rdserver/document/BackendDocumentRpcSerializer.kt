/*
 * Lets RPC calls carry Document values. Each document is sent as the RdDocumentId of its
 * synchronizer in the current client session. On receipt, that id is resolved back to the
 * synchronizer's document. Both directions look up the session that is current at call time.
 */
package com.jetbrains.rdserver.document

import com.intellij.ide.rpc.CustomTypeRpcSerializer
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.editor.Document
import com.intellij.util.getApplication
import fleet.openmap.SerializedValue

internal class BackendDocumentRpcSerializer : CustomTypeRpcSerializer<Document>(Document::class) {
  override fun serialize(value: Document): SerializedValue? {
    val session = ClientSessionsUtil.getCurrentSession(getApplication())
    val synchronizer = BackendDocumentHost.getInstance(session).tryGetSynchronizer(value)
    // If the document has no synchronizer in this session, the result is null instead of an id.
    val docId = synchronizer?.documentId ?: return null

    return SerializedValue.fromDeserializedValue(docId, BackendRdDocumentIdSerializer)
  }

  override fun deserialize(serializedValue: SerializedValue): Document? {
    val docId = serializedValue.get(BackendRdDocumentIdSerializer)

    val session = ClientSessionsUtil.getCurrentSession(getApplication())
    val synchronizer = docId.toSynchronizerOrNull(session)
    return synchronizer?.document
  }
}
