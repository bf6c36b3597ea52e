/*
 * Starts by passing every command-line argument after the first to the IDE's external command-line
 * processing.
 */
package com.jetbrains.rdserver.startup

import com.intellij.ide.CommandLineProcessor
import com.intellij.openapi.application.ModernApplicationStarter

class RdServerHeadlessStarter : ModernApplicationStarter() {
  override suspend fun start(args: List<String>) {
    CommandLineProcessor.processExternalCommandLine(args.drop(1), null)
  }
}
