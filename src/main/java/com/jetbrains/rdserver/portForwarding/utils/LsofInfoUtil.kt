/*
 * Finds the IDs of processes listening on a given port, only on Linux and only when lsof runs.
 * getPidsUsingPort first checks the OS, then probes lsof with isLsofAvailable, then runs the port
 * query through getOutputInNSeconds and parses its LISTEN lines. It returns null when any of these
 * steps is skipped or times out. Otherwise it returns a list, which may be empty.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.util.SystemInfo
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
@ApiStatus.Internal
object LsofInfoUtil {

    /**
     * Runs "lsof -v" on the IO dispatcher. An IOException counts as exit value 1, so the result is
     * false. A hang past 60 seconds makes require throw IllegalArgumentException, which this catch
     * does not handle.
     */
    private suspend fun isLsofAvailable(): Boolean {
        val runtime = Runtime.getRuntime()
        val exitValue = try {
            withContext(Dispatchers.IO) {
                val process = runtime.exec("lsof -v")
                val isExited = process.waitFor(60, TimeUnit.SECONDS)
                require(isExited) { "lsof detection command hanged for more than 60 seconds" }
                process.exitValue()
            }
        }
        catch (e: IOException) {
            thisLogger().warn("lsof detection failed with exception", e)
            1
        }
        return exitValue == 0
    }

    suspend fun getPidsUsingPort(port: Int): List<Int>? {

        if (!SystemInfo.isLinux) {
            thisLogger().info("Not running Linux, will not try to detect pids using port")
            return null
        }

        if (!isLsofAvailable()) {
            thisLogger().info("Lsof is not available, will not try to detect pids using port")
            return null
        }

        val command = "lsof -ni :$port"
        // A timed-out query gives null output, so the caller gets null rather than an empty list.
        val output = withContext(Dispatchers.IO) { getOutputInOneMinute(command) } ?: return null

        // The PID is taken from the first all-digit column of each LISTEN line
        return output
            .split("\n")
            .asSequence()
            .filter { "LISTEN" in it }
            .map { line -> line.split("\\s+".toRegex()).first { it.isNotEmpty() && it.all { it.isDigit() } } }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .mapNotNull { it.toIntOrNull() }
            .toList()
    }

    private fun getOutputInOneMinute(command: String) = getOutputInNSeconds(command, 60)

    /**
     * On timeout it returns null without reading the streams. A non-zero exit is only logged, and
     * stdout is still returned.
     */
    private fun getOutputInNSeconds(command: String, seconds: Long): String? {
        val runtime = Runtime.getRuntime()
        val process = runtime.exec(command)
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            thisLogger().warn("Failed to get $command output in $seconds seconds")
            return null
        }
        val lsofExitCode = process.exitValue()
        if (lsofExitCode != 0) {
            thisLogger().warn("$command exited with non-zero code $lsofExitCode")
        }
        // Stdout is read fully, and only after the process has exited within the wait.
        val output = process.inputStream.readAllBytes().decodeToString()
        thisLogger().info("$command output: $output")
        val stderr = process.errorStream.readAllBytes().decodeToString()
        thisLogger().info("$command stderr has length ${stderr.length}, contents=$stderr")
        return output
    }
}
