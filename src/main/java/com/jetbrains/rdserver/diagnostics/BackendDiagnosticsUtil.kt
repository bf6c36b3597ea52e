/*
 * Builds a zip of diagnostic logs on the backend. It contains the host logs packed locally and, on
 * request, logs pulled from every other connected remote client. It can also send that zip to a
 * client that asked for it. collectLogsBackend first gathers client logs concurrently through
 * collectClientLogs and getLogsFromClient, then writes the host logs under "Host" and each
 * client's logs under a unique sanitized prefix, deleting each temporary copy once merged.
 * Per-client failures travel as the third element of a Triple and end up as a warning notification
 * instead of aborting the whole collection.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.CommonBundle
import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.ide.IdeBundle
import com.intellij.ide.logsUploader.LogPacker
import com.intellij.idea.AppMode
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.currentSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.coroutines.mapConcurrent
import com.intellij.platform.util.progress.indeterminateStep
import com.intellij.platform.util.progress.reportProgress
import com.intellij.remoteDev.util.addAllFromZip
import com.intellij.util.application
import com.intellij.util.io.Compressor
import com.intellij.util.text.UniqueNameGenerator
import com.jetbrains.codeWithMe.model.FingerprintsData
import com.jetbrains.codeWithMe.model.LogFileData
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.diagnostics.FileTransmissionService
import com.jetbrains.rd.platform.codeWithMe.diagnostics.LogTransmissionException
import com.jetbrains.rd.platform.codeWithMe.diagnostics.deleteTempDirectory
import com.jetbrains.rd.platform.codeWithMe.fingerprint.FingerprintJsonManager
import com.jetbrains.rdserver.SplitBackendBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.coroutineScope
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Messages are logged under the BackendDiagnosticsHost category, even from these top-level
 * functions.
 */
private val logger = Logger.getInstance(BackendDiagnosticsHost::class.java)

suspend fun collectLogsBackend(project: Project?, collectClientLogs: Boolean): File {
    // Client logs are fetched first, under their own cancellable progress; when not requested the
    // list is empty, so only host logs are archived and no warning can appear.
    val userLogs = if (collectClientLogs)
        withProgress(project, IdeBundle.message("collect.client.logs.progress.title"), cancellable = true) {
            collectClientLogs()
        }
    else {
        emptyList()
    }

    // The prefix is "RemoteDev" on a remote dev host and "CWM" otherwise, followed by a
    // yyyyMMdd-HHmmss timestamp.
    val isUnattended = AppMode.isRemoteDevHost()
    val productName = if (isUnattended) "RemoteDev" else "CWM"

    val date = SimpleDateFormat("yyyyMMdd-HHmmss").format(Date())
    val zippedLogsFile = FileUtil.createTempFile("$productName-logs-$date", ".zip", true)
    // Archiving is not cancellable, so once started the zip is written to the end.
    withProgress(project, IdeBundle.message("archiving.logs.progress.title"), cancellable = false) {
        withContext(Dispatchers.IO) {
            // Pending metrics are flushed only when this system property is set, before the host
            // logs are packed.
            if (System.getProperty("rdct.connection.metrics.enabled") != null) {
                TelemetryManager.getInstance().forceFlushMetrics()
            }

            // Collect local logs
            val localLogs = LogPacker.packLogs(project)

            // Collect all logs and create a zip archive
            Compressor.Zip(zippedLogsFile.toPath()).use { compressor ->
                compressor.addAllFromZip(localLogs, "Host")

                // One generator serves all clients, so two clients whose sanitized names match
                // still get separate folders in the zip.
                val prefixGenerator = UniqueNameGenerator()
                indeterminateStep(IdeBundle.message("archiving.user.logs.progress.title")) {
                    archiveUserLogs(userLogs, prefixGenerator, compressor)
                }
            }
            // The packed host directory is removed only after the compressor is closed, because
            // the zip reads from it until then.
            localLogs.deleteTempDirectory()

            // The notification is posted on the EDT and only when at least one client returned a
            // non-null error text.
            withContext(Dispatchers.EDT) {
                val errors = userLogs.map { it.third }
                if (errors.filterNotNull().isNotEmpty()) {
                    Notification("Collect Zipped Logs",
                                 SplitBackendBundle.message("notification.title.error.while.collecting.logs"),
                                 SplitBackendBundle.message("notification.content.errors.logs.collecting", errors.joinToString("\n")),
                                 NotificationType.WARNING)
                        .notify(project)
                }
            }
        }
    }

    return zippedLogsFile
}

/**
 * With a project the action runs under visible background progress. Without one it runs in a plain
 * coroutineScope, and title and cancellable have no effect.
 */
private suspend fun <T> withProgress(project: Project?,
                                     title: String,
                                     cancellable: Boolean,
                                     action: suspend CoroutineScope.() -> T
): T =
  if (project != null)
      withBackgroundProgress(project, title, cancellable, action)
  else
      coroutineScope(action)

/**
 * Each entry is (downloaded zip or null, client name, error text or null). A prefix is generated
 * even for failed clients, so they still consume a name in the generator.
 */
private fun archiveUserLogs(userLogs: List<Triple<File?, String, String?>>,
                            prefixGenerator: UniqueNameGenerator,
                            compressor: Compressor.Zip) {
    for ((files, clientName, errorText) in userLogs) {
        val prefix = prefixGenerator.generateUniqueName(FileUtil.sanitizeFileName(clientName))
        files?.let {
            // The client's zip is merged under its prefix and then its temp copy is deleted.
            compressor.addAllFromZip(it.toPath(), prefix)
            it.toPath().deleteTempDirectory()
        }
        if (errorText != null) {
            // Failures already skipped in the archive are also logged here at error level.
            logger.error("failed to load logs for $clientName due to: $errorText")
        }
    }
}

/**
 * Reads the project fingerprint JSON and returns only the fingerprint values.
 */
fun getFingerprints(): FingerprintsData {
    val fingerprintJsonManager = FingerprintJsonManager()
    val fingerprintJsonFilePath = fingerprintJsonManager.projectFingerprintFilePath
    val projectFingerprints = fingerprintJsonManager.getFingerprints(fingerprintJsonFilePath, true)
    return FingerprintsData(projectFingerprints.map { it.fingerprint })
}

/**
 * Returns null if the user refuses, or if collection, service lookup or transfer start fails; each
 * failure is logged as a warning. Otherwise it returns the request name and UUID before the
 * transfer finishes.
 */
suspend fun getLogsFromBackend(projectId: RdProjectId?, session: ClientAppSession): LogFileData? {
    logger.info("A JetBrainsClient requested logs")

    val clientDescription = session.name
    if (!askForLogCollection(projectId, session, clientDescription)) return null

    // The flag is true, so the logs of every other remote client are bundled too.
    val file = try {
        val project = projectId?.toProject()
        collectLogsBackend(project, true)
    } catch (t: Throwable) {
        logger.warn("Failed to get logs from Backend", t)
        return null
    }

    val transmissionHost = try {
        // The transmission service is looked up on the EDT.
        withContext(Dispatchers.EDT) {
            FileTransmissionService.getInstance(session)
        }
    }
    catch (t: Throwable) {
        logger.warn("Failed to get logs from Backend", t)
        return null
    }

    return try {
        val request = FileTransmissionRequest("logs.zip", UUID.randomUUID())
        // The send is not awaited: handleAsync deletes the temp zip once the future completes,
        // whether it succeeded or failed.
        val future = transmissionHost.sendFileAsync(file, request)
        future.handleAsync { _, _ ->
            file.toPath().deleteTempDirectory()
        }

        // The client uses this name and random UUID to pick up the incoming file.
        LogFileData(request.name, request.uuid)
    } catch (t: Throwable) {
        logger.warn("Failed to get logs from Backend", t)
        null
    }
}

/**
 * An owner session is approved at once. Any other session gets a modal OK/Cancel dialog under the
 * local client id, naming the requesting client and the host log path; only pressing OK returns
 * true.
 */
private suspend fun askForLogCollection(projectId: RdProjectId?, session: ClientAppSession, clientDescription: String): Boolean {
    return if (session.isOwner)
        true
    else
        withContext(Dispatchers.EDT + ClientId.localId.asContextElement()) {
            writeIntentReadAction {
                val result: Int = Messages.showOkCancelDialog(
                    projectId?.toProject(),
                    SplitBackendBundle.message("backend.diagnostics.title.submit.request", clientDescription, PathManager.getLogPath()),
                    PlatformSplitBundle.message("dialog.title.submit.logs"),
                    SplitBackendBundle.message("backend.diagnostics.button.allow.access"),
                    CommonBundle.getCancelButtonText(),
                    Messages.getWarningIcon()
                )
                result == Messages.OK
            }
        }
}

/**
 * Remote sessions are gathered from all projects of the current app session. When that session is
 * itself remote, its own client is excluded. distinct() is needed because one app session can
 * appear in several projects.
 */
private suspend fun collectClientLogs(): List<Triple<File?, String, String?>> {
    val appSession = application.currentSession

    val clientId = if (appSession.isRemote) appSession.clientId else null
    val sessions = appSession.projectSessions.flatMap { psession -> ClientSessionsManager.getProjectSessions(psession.project, ClientKind.REMOTE) }
        .filter { session -> session.clientId != clientId }
        .map { it.appSession }
        .distinct()

    // Clients are queried concurrently and each finished item advances the progress. Every failure
    // becomes a Triple with a null file and the message, so one bad client does not stop the
    // others.
    val list = reportProgress(sessions.size) { reporter ->
        sessions.mapConcurrent { session ->
            reporter.itemStep {
                val clientName = session.name
                try {
                    Triple(getLogsFromClient(session), clientName, null)
                } catch (ce: CancellationException) {
                    // a cancelled client is reported as a failed one
                    Triple(null, clientName, ce.message)
                } catch (t: LogTransmissionException) {
                    // Carries "Rejected by user" or a download error text from getLogsFromClient.
                    Triple(null, clientName, t.message)
                }
                catch (t: Throwable) {
                    Triple(null, clientName, t.message)
                }
            }
        }
    }

    return list.toList()
}

private suspend fun getLogsFromClient(session: ClientAppSession): File {
    val diagnosticsHost = BackendDiagnosticsHost.getInstance(session)
    val clientName = session.name
    // A null request from the client means it declined; this is turned into an error that
    // collectClientLogs records for that client.
    val logRequest = diagnosticsHost.getLog() ?: throw LogTransmissionException("Rejected by user")

    return indeterminateStep(IdeBundle.message("collect.host.logs.progress.title")) {
        val transmissionHost = withContext(Dispatchers.EDT) { FileTransmissionService.getInstance(session) }
        // The nested lifetime is terminated in finally, so any receive tied to it ends on success,
        // failure or cancellation.
        val lifetime = transmissionHost.defineNestedLifetime()
        try {
            val file = transmissionHost.receiveFileAsync(logRequest).await()
            // A completed receive with no file is treated as a failed download.
            if (file == null) {
                logger.warn("Error downloading file $logRequest from $clientName clientId ${session.clientId}")
                throw LogTransmissionException("Download ERROR. File is null")
            }

            logger.info("$clientName: logs were downloaded, size ${StringUtil.formatFileSize(file.length())}")
            file
        }
        catch (ce: CancellationException) {
            throw ce
        }
        catch (t: Throwable) {
            logger.warn("Error downloading file $logRequest from $clientName clientId ${session.clientId}", t)
            throw LogTransmissionException("Download ERROR: ${t.message}")
        }
        finally {
            lifetime.terminate()
        }
    }
}
