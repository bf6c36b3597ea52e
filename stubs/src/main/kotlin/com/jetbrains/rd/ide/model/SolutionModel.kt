// Stand-in for the generated protocol models: the solutions (open projects) a client sees.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal

data class RdProjectId(val value: String)

abstract class RdSolutionDescription

data class RdCodeWithMeProject(
  val name: String,
  val hostUserName: String,
  val id: String,
  val path: String,
  val hostOsName: String,
) : RdSolutionDescription()

data class RdLightProject(val name: String) : RdSolutionDescription()

data class RdOpenSolution(val description: RdSolutionDescription, val isRenamingSolution: Boolean)

data class RdSolutionCloseOptions(val reuseFrame: Boolean)

data class WelcomeScreenProjectModel(val forceDisabledFileColors: Boolean)

class SolutionLifecycle : RdBindableBase() {
  val readyForExtsRegistration: RdProperty<Boolean> = bindableChild("readyForExtsRegistration", RdProperty(false))
}

class Solution(
  val projectId: RdProjectId,
  val solutionOpenStrategy: RdOpenSolution,
  val customData: List<String>,
) : RdExtBase() {
  val isLoaded: RdOptionalProperty<Boolean> = bindableChild("isLoaded", RdOptionalProperty())
  val close: RdSignal<RdSolutionCloseOptions> = bindableChild("close", RdSignal())
  /** Fired when the host is about to save a closing project. */
  val closingProjectBeforeSave: RdSignal<Unit> = bindableChild("closingProjectBeforeSave", RdSignal())
  val welcomeScreenProject: RdOptionalProperty<WelcomeScreenProjectModel> = bindableChild("welcomeScreenProject", RdOptionalProperty())
  val solutionLifecycle: SolutionLifecycle = bindableChild("solutionLifecycle", SolutionLifecycle())
  val actionPopupSession: ActionPopupSession = bindableChild("actionPopupSession", ActionPopupSession())
  val writeLockAcquired: RdSignal<WriteLockInfo> = bindableChild("writeLockAcquired", RdSignal())
}

class SolutionModel : RdExtBase() {
  val solutions: RdMap<Int, Solution> = bindableChild("solutions", RdMap())
  val focusProjectWindow: RdProperty<RdProjectId?> = bindableChild("focusProjectWindow", RdProperty(null))
}

fun IProtocol.getSolutionModel(): SolutionModel = getOrCreateExtension(SolutionModel::class) { SolutionModel() }

@get:JvmName("solutionModelProperty")
val IProtocol.solutionModel: SolutionModel get() = getSolutionModel()
