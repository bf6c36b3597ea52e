/*
 * Singleton KSerializer for ActionTimestampSetModel that delegates every call to a
 * BackendRdActionTimestampModelKSerializer, using the model's companion as the marshaller.
 */
package com.jetbrains.rdserver.vfs

import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import kotlinx.serialization.KSerializer

internal object BackendRdActionTimestampModelSerializer :
  KSerializer<ActionTimestampSetModel>
  by BackendRdActionTimestampModelKSerializer(ActionTimestampSetModel as IMarshaller<ActionTimestampSetModel>)
