package com.jetbrains.rdserver.portForwarding.internal.configuration

import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortImpl

/**
 * A port exposed under a URL; a new URL is reported to the port it belongs to before it is stored, since listeners
 * find their copy of the port by the URL it had (one host port may be exposed under several URLs).
 */
internal class UrlExposureConfigurationImpl(exposedUrl: String) : PortConfiguration.UrlExposure {
  /**
   * The port this configuration belongs to; while it is null, a new URL is only stored and nobody
   * is told.
   */
  var myPort: ForwardedPortImpl? = null

  override var exposedUrl: String = exposedUrl
    set(value) {
      // Setting the same URL again reports nothing to the port.
      if (value == field) return
      myPort?.exposedUrlChanged(value)
      field = value
    }
}
