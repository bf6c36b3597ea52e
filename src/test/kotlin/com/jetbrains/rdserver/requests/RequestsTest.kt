package com.jetbrains.rdserver.requests

import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.RdRetryTimestamp
import com.jetbrains.rd.ide.model.RdSaveAllRequest
import com.jetbrains.rd.ide.model.RdSuccessResponse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class RequestsTest {
  private class UnknownRequest : RdRequest()

  @Test
  fun `a request no processor takes fails, and once the client drops all requests one of the older generation goes unanswered`() {
    val connection = AreaClient.connection
    assertInstanceOf(RdFailureResponse::class.java, connection.execute(UnknownRequest()).single())

    connection.dropAllRequests()
    assertNull(connection.send(listOf(RdSaveAllRequest()), RdRetryTimestamp(Long.MAX_VALUE, 0), 2))
    assertInstanceOf(RdSuccessResponse::class.java, connection.execute(RdSaveAllRequest()).single())
  }
}
