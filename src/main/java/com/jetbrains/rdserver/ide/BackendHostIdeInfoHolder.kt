/*
 * When a client app session is initialized, fills that session's protocol `hostIdeInfo` property
 * once with the IDE build's product code, licensing metadata, OS name and OS version. The value is
 * set per session, so each connecting client gets its own copy.
 */
package com.jetbrains.rdserver.ide

import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.SystemInfoRt
import com.intellij.ui.LicensingFacade
import com.jetbrains.rd.ide.model.HostIdeInfo
import com.jetbrains.rd.ide.model.hostInfoModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.protocol

class BackendHostIdeInfoHolder : RemoteClientSessionListener {
    override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
        // Licensing metadata is null when `LicensingFacade.getInstance()` returns null; the other
        // three fields always come from the running build and JVM.
        session.protocol.hostInfoModel.hostIdeInfo.set(
            HostIdeInfo(
                ApplicationInfo.getInstance().build.productCode,
                LicensingFacade.getInstance()?.metadata,
                SystemInfoRt.OS_NAME,
                SystemInfoRt.OS_VERSION
            )
        )
    }
}
