package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import javax.swing.Icon

/**
 * Presentation of a forwarded port. Once attached to its port, each change that alters a value is reported to the
 * port's listeners; changes made before (e.g. by the init block of a forwarding call) are not.
 */
internal class PortPresentationImpl() : PortPresentation {
  /** Copies [presentation], including its read-only state. */
  constructor(presentation: PortPresentation) : this() {
    name = presentation.name
    description = presentation.description
    icon = presentation.icon
    tooltip = presentation.tooltip
    // myPort is still null here, so copying reports nothing to any port.
    if (presentation.isReadOnly) makeReadOnly(presentation.readOnlyStateReason)
  }

  /**
   * While this is null, changes are made silently.
   */
  var myPort: ForwardedPortImpl? = null

  override var name: String? = null
    set(value) {
      val old = field
      field = value
      // The field is set before the report, so listeners read the new value. Setting an equal
      // value reports nothing.
      if (old != value) myPort?.nameChanged(old, value)
    }

  override var description: String? = null
    set(value) {
      val old = field
      field = value
      if (old != value) myPort?.descriptionChanged(old, value)
    }

  override var icon: Icon? = null
    set(value) {
      val old = field
      field = value
      if (old != value) myPort?.iconChanged(old, value)
    }

  override var tooltip: String? = null
    set(value) {
      val old = field
      field = value
      if (old != value) myPort?.tooltipChanged(old, value)
    }

  override var isReadOnly: Boolean = false
    private set

  override var readOnlyStateReason: String? = null
    private set

  override fun makeReadOnly(reason: String?) {
    isReadOnly = true
    readOnlyStateReason = reason
    // Reported on every call, even when the presentation was already read-only.
    myPort?.becameReadOnly(reason)
  }
}
