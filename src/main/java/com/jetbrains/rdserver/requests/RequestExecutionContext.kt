package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.remoteDev.tracing.RequestTelemetryData
import com.jetbrains.rd.util.lifetime.Lifetime

/** What the requests of one request set run with; [lifetime] ends when the whole set has run. */
class RequestExecutionContext(val appSession: ClientAppSession, val requestTelemetryData: RequestTelemetryData, val lifetime: Lifetime)
