/*
 * In internal mode only, checks on project startup that key UI and usage-view services resolve to
 * backend implementations, and logs an error for each one that does not. Light Edit projects are
 * skipped. The project-level usage view manager and the application-level popup, dialog-peer and
 * messages services are checked the same way by one reified helper.
 */
package com.jetbrains.rdserver.internal

import com.intellij.ide.lightEdit.LightEdit
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.ui.DialogWrapperPeerFactory
import com.intellij.openapi.ui.messages.MessagesService
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.usages.UsageViewManager
import com.jetbrains.rdserver.findUsages.BackendUsageViewManager
import com.jetbrains.rdserver.ui.BackendMessagesService
import com.jetbrains.rdserver.ui.dialogs.BackendDialogWrapperPeerFactory
import com.jetbrains.rdserver.ui.popup.BackendBePopupFactory

class RdServerOverridesVerifier : ProjectActivity {
    init {
        // Throwing this exception from the constructor stops the platform from using the activity
        // outside internal mode.
        if (!ApplicationManager.getApplication().isInternal) throw ExtensionNotApplicableException.create()
    }

    override suspend fun execute(project: Project) {
        // Light Edit projects do not get the backend overrides, so checking them is skipped.
        if (LightEdit.owns(project)) return

        val container = project as ComponentManagerEx
        container.assertServiceInstance<UsageViewManager, BackendUsageViewManager>()

        val app = ApplicationManager.getApplication() as ComponentManagerEx
        app.assertServiceInstance<JBPopupFactory, BackendBePopupFactory>()
        app.assertServiceInstance<DialogWrapperPeerFactory, BackendDialogWrapperPeerFactory>()
        app.assertServiceInstance<MessagesService, BackendMessagesService>()
    }

    /**
     * `T` is the service interface and `S` the required backend class. The check passes only when
     * the registered implementation class is `S` or a subclass of it.
     */
    private inline fun <reified T : Any, reified S : Any> ComponentManagerEx.assertServiceInstance() {
        val componentInterface = T::class.java
        val componentImplementation = S::class.java
        val implementation = getServiceImplementation(componentInterface)
        // A missing implementation counts as a failure too. It logs an error rather than throwing,
        // so startup goes on.
        if (implementation == null || !componentImplementation.isAssignableFrom(implementation)) {
            Logger.getInstance(RdServerOverridesVerifier::class.java)
                .error("Service/component ${componentInterface.name} should be derived from ${componentImplementation.name} in order to work with remotely")
        }
    }
}
