/*
 * Singleton kotlinx serializer for RdDocumentId that delegates all of its work to
 * RdDocumentIdKSerializer.
 */
package com.jetbrains.rdserver.document

import com.jetbrains.rd.ide.model.RdDocumentId

import kotlinx.serialization.KSerializer

internal object BackendRdDocumentIdSerializer: KSerializer<RdDocumentId> by RdDocumentIdKSerializer(RdDocumentId)
