// Stand-in for the IDE platform: the bridges tests of a remote host use to wait until the protocol's events are handled.
package com.intellij.remoteDev.tests

import com.intellij.openapi.application.Application

interface LambdaTestBridge {
  suspend fun syncProtocolEvents()
}

interface DistributedTestBridge {
  suspend fun syncProtocolEvents()
}

/** Whether the host runs lambda tests: the lambda.test.mode property. */
@Suppress("UnusedReceiverParameter")
fun isLambdaTestMode(application: Application): Boolean = java.lang.Boolean.getBoolean("lambda.test.mode")

/** Whether the host runs distributed tests: the distributed.test.mode property. */
@Suppress("UnusedReceiverParameter")
fun isDistributedTestMode(application: Application): Boolean = java.lang.Boolean.getBoolean("distributed.test.mode")
