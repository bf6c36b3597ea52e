// Stand-in for the IDE platform: how a usage search names what it looks for.
package com.intellij.usages.api

interface UsageSearchPresentation {
  val searchTargetString: String
}
