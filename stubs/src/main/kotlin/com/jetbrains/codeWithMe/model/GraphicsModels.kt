// Stand-in for the generated protocol models: the client's screens, as graphics devices and configurations for the host's drawn windows.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.ide.model.LxRect
import com.jetbrains.rd.ide.model.LxTransform

/** A screen configuration of the device [deviceId]: its bounds and its scaling transforms. */
data class RemoteGraphicsConfigurationModel(val deviceId: String, val bounds: LxRect, val defaultTransform: LxTransform, val normalizingTransform: LxTransform)

data class RemoteGraphicsDeviceModel(val idString: String, val configurations: List<RemoteGraphicsConfigurationModel>, val defaultConfigurationIndex: Int)
