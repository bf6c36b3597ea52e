/*
 * Singleton RdFileId serializer that delegates to BackendRdFileIdKSerializer, using RdFileId's
 * companion as the abstract declaration.
 */
package com.jetbrains.rdserver.vfs

import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.ide.model.RdFileId
import kotlinx.serialization.KSerializer

internal object BackendRdFileIdSerializer
  : KSerializer<RdFileId>
  by BackendRdFileIdKSerializer(RdFileId as IAbstractDeclaration<RdFileId>)
