// Stand-in for the generated protocol models: the test bridges' round trip between host and client.
package com.intellij.remoteDev.tests.modelGenerated

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall

class LambdaTestBridgeModel : RdExtBase() {
  val syncCall: RdCall<Unit, Unit> = bindableChild("syncCall", RdCall())
}

val IProtocol.lambdaTestBridgeModel: LambdaTestBridgeModel get() = getOrCreateExtension(LambdaTestBridgeModel::class) { LambdaTestBridgeModel() }

class DistributedTestBridgeModel : RdExtBase() {
  val syncCall: RdCall<Unit, Unit> = bindableChild("syncCall", RdCall())
}

val IProtocol.distributedTestBridgeModel: DistributedTestBridgeModel
  get() = getOrCreateExtension(DistributedTestBridgeModel::class) { DistributedTestBridgeModel() }
