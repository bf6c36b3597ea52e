// Stand-in for the generated protocol models: the UI interaction root reached as a plain function of the protocol.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.framework.IProtocol

fun getUIAutomationInteractionModel(protocol: IProtocol): UIAutomationInteractionModel = protocol.getUIAutomationInteractionModel()
