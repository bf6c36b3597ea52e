/*
 * Converts a ServiceViewComponentWrapper into a direct transfer of the Swing component when the
 * session allows it. Otherwise it returns a rich text control showing a localized not-implemented
 * label.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.execution.services.ServiceViewComponentWrapper
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.lux.util.createDirectTransferComponent
import com.jetbrains.rdserver.lux.util.isDirectTransferAvailable
import com.jetbrains.rdserver.toRichText

class ServiceViewComponentWrapperConvertor : RdConverter<ServiceViewComponentWrapper> {
  override fun convert(component: ServiceViewComponentWrapper, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val session = trackOptions.session
    // Both conditions are required. A local session, or a remote one without direct transfer, gets
    // the placeholder text.
    if (session.isRemote && isDirectTransferAvailable(session)) {
      return createDirectTransferComponent(lifetime, session, component)
    }
    else {
      return BeRichText(false).apply {
        text.set(SplitBackendBundle.message("toolwindow.message.not.implemented.label").toRichText())
      }
    }
  }
}
