// Stand-in for the IDE platform: a way to start the IDE for a command instead of the usual application.
package com.intellij.openapi.application

abstract class ModernApplicationStarter {
  abstract suspend fun start(args: List<String>)
}
