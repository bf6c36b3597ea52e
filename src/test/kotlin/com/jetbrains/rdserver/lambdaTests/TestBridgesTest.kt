/*
 * Checks LambdaTestBridge and DistributedTestBridge against the controller. With lambda.test.mode
 * set, LambdaTestBridge's syncProtocolEvents must finish within ten seconds once the controller
 * has its lambdaTestBridgeModel. DistributedTestBridge's call, made after the property is cleared,
 * must fail or time out.
 */
package com.jetbrains.rdserver.lambdaTests

import com.intellij.openapi.components.service
import com.intellij.remoteDev.tests.DistributedTestBridge
import com.intellij.remoteDev.tests.LambdaTestBridge
import com.intellij.remoteDev.tests.modelGenerated.distributedTestBridgeModel
import com.intellij.remoteDev.tests.modelGenerated.lambdaTestBridgeModel
import com.jetbrains.rdserver.ide.Controller
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class TestBridgesTest {
  @Test
  fun `in test mode the bridge's sync round trip is answered, outside it nothing answers`() {
    System.setProperty("lambda.test.mode", "true")
    try {
      // Touching the model on the controller side creates it before the bridge syncs.
      Controller.connection.act { it.lambdaTestBridgeModel }
      runBlocking { withTimeout(10_000) { service<LambdaTestBridge>().syncProtocolEvents() } }
    }
    finally {
      System.clearProperty("lambda.test.mode")
    }
    Controller.connection.act { it.distributedTestBridgeModel }
    assertThrows<Exception> { runBlocking { withTimeout(10_000) { service<DistributedTestBridge>().syncProtocolEvents() } } }
  }
}
