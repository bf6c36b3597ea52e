/*
 * Holds the client app session that the registry passes to each handler call.
 */
package com.jetbrains.rdserver.rdPatchHandlers

import com.intellij.openapi.client.ClientAppSession

class BackendRdPatchContext(val session: ClientAppSession)
