/*
 * Decides which action ids are blocked for guest sessions: a guest is denied any id that is listed
 * exactly or starts with a listed prefix, and non-guest sessions are never blocked.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.client.ClientAppSession

public class GuestBackendDelegatingActionIdsProvider : BackendDelegatingActionIdsProvider {
    public override fun isBlackListed(actionId: String, session: ClientAppSession): Boolean {
        if (!session.isGuest) return false
        // Matching is case-sensitive: "ShowRegistry" is blocked, "showregistry" is not, and
        // "StatusBarWidgets.Toggle.X" is blocked through the prefix.
        return actionId in GUEST_BLACKLISTED_ACTIONS || GUEST_BLACKLISTED_ACTION_PREFIXES.any { actionId.startsWith(it) }
    }

    companion object {
        /**
         * Membership is exact string equality, checked by a linear scan of this list.
         */
        private val GUEST_BLACKLISTED_ACTIONS: List<String> = listOf(
            "ExportSettings",
            "ImportSettings",
            "RestoreDefaultSettings",
            "CreateLauncherScript",
            "CallLabelAction",
            "EnableMicrophoneAction",
            "EnableCameraAction",
            "EnableScreenSharingAction",
            //diagnostic actions
            "ShowRegistry",
            "AIAssistantHubPopupAction",
            "AIIntentionsActionGroup",
            "Performance.ActivityMonitor",
            "Performance.DumpThreads",
            "performancePlugin.ShowMemoryDialogAction",
            //browsers
            "OpenInBrowserGroup",
            "OpenInBrowserEditorContextBarGroupAction",
            //global search
            "ReplaceInPath",
            "FindInPath",
            "FindSelectionInPath",
            "RestartIde",
            //some runtime stuff
            "ImportProfilerResultsFromHistory",
            "AttachProfilerToLocalProcess",
            "SwitchCoverage",
            "ChooseRuntime",
            //trial information
            "TrialStateWidget",
            "main.toolbar.Project",
        )

        /**
         * Checked only after the exact list misses, because || short-circuits.
         */
        private val GUEST_BLACKLISTED_ACTION_PREFIXES: List<String> = listOf(
            "StatusBarWidgets.Toggle."
        )
    }
}
