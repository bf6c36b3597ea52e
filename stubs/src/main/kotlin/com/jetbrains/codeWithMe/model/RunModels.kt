// Stand-in for the generated protocol models: run configurations, consoles, terminals and the debugger as a client sees them.
package com.jetbrains.codeWithMe.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.Solution

data class CodeWithMeConfigurationFactoryModel(val id: String)

data class ExecutionTargetModel(val id: String, val displayName: String, val isExternallyManaged: Boolean)

data class StartHistoryStateModel(val history: List<String>, val pinned: List<String>)

/** How the client asks to run a configuration. */
data class CodeWithMeRunArgs(val executorId: String)

abstract class SettingsEditorModelBase

class SimpleSettingsEditorModel(val content: BeControl) : SettingsEditorModelBase()

data class NamedEditor(val name: String, val editor: SimpleSettingsEditorModel)

class SettingsEditorGroupModel(val editors: List<NamedEditor>) : SettingsEditorModelBase()

data class CodeWithMeConfigurationTypeModel(
  val displayName: String,
  val id: String,
  val icon: IconModel?,
  val tag: String?,
  val description: String,
  val factoryIds: List<String>,
  val helpTopic: String?,
  val isManaged: Boolean,
)

class CodeWithMeRunConfigurationModel(
  val name: String,
  val folderName: String?,
  val icon: IconModel?,
  val typeId: String,
  val factoryId: String,
  val isExternalSystem: Boolean,
  val activateToolWindowBeforeRun: Boolean,
  val focusToolWindowBeforeRun: Boolean,
  val canRunOnDefaultTarget: Boolean,
) : RdBindableBase() {
  val execute = bindableChild("execute", RdCall<CodeWithMeRunArgs, Unit>())
  val remove = bindableChild("remove", RdSignal<Unit>())
}

/** The run configurations of a project, their types and the ones running. */
class CodeWithMeRunConfigurationsModel : RdExtBase() {
  val configurationTypes = bindableChild("configurationTypes", RdMap<String, CodeWithMeConfigurationTypeModel>())
  val configurationFactories = bindableChild("configurationFactories", RdMap<String, List<CodeWithMeConfigurationFactoryModel>>())
  val runConfigurations = bindableChild("runConfigurations", RdMap<String, CodeWithMeRunConfigurationModel>())
  val configurationIsChanging = bindableChild("configurationIsChanging", RdProperty(false))
  val clientCurrentConfiguration = bindableChild("clientCurrentConfiguration", RdProperty<String?>(null))
  val executingConfigurations = bindableChild("executingConfigurations", RdMap<String, Int>())
  val getExecutionTargets = bindableChild("getExecutionTargets", RdCall<String, List<ExecutionTargetModel>>())
  val activeExecutionTarget = bindableChild("activeExecutionTarget", RdOptionalProperty<ExecutionTargetModel>())
  val isExecutionTargetListEmpty = bindableChild("isExecutionTargetListEmpty", RdOptionalProperty<Boolean>())
  val startHistoryState = bindableChild("startHistoryState", RdSignal<StartHistoryStateModel>())
  val registerStartedConfiguration = bindableChild("registerStartedConfiguration", RdSignal<String>())
  val togglePin = bindableChild("togglePin", RdSignal<String>())
  val getRunSelectorActionsGroup = bindableChild("getRunSelectorActionsGroup", RdCall<Unit, ActionRegistrationModel?>())
}

val Solution.codeWithMeRunConfigurationsModel: CodeWithMeRunConfigurationsModel
  get() = getOrCreateExtension("codeWithMeRunConfigurationsModel", CodeWithMeRunConfigurationsModel::class) { CodeWithMeRunConfigurationsModel() }

enum class ExecutionConsoleKind { BeControlledConsole }

/** A console shown on the client: as a control of the host, or by the id of the console the client renders. */
data class ConsoleInfo(val kind: ExecutionConsoleKind, val consoleId: Int?, val control: BeControl?)

data class ConsoleViewContentTypeModel(val attributesKey: String?)

data class OutputMessage(val text: String, val contentType: ConsoleViewContentTypeModel)

data class BeTerminalColor(val colorIndex: Int, val r: Int, val g: Int, val b: Int)

data class BeTerminalEntryStyle(val foreground: BeTerminalColor?, val background: BeTerminalColor?, val optionsMask: Int)

data class BeTerminalLineEntry(val text: String, val style: BeTerminalEntryStyle)

data class BeTerminalLine(val entries: List<BeTerminalLineEntry>)

data class BeTerminalScreenState(val cursorX: Int, val cursorY: Int, val history: List<BeTerminalLine>?, val screen: List<BeTerminalLine>)

data class BeTerminalWidgetOutput(val text: String, val contentType: String)

/** A terminal of the host: its screen when shown, then its output; the client's typing comes back as [input]. */
class BeTerminalWidget(val projectId: RdProjectId) : BeControl() {
  val initialState = bindableChild("initialState", RdProperty<BeTerminalScreenState?>(null))
  val output = bindableChild("output", RdSignal<BeTerminalWidgetOutput>())
  val input = bindableChild("input", RdSignal<String>())
}

data class LightSuspendContextModel(val fileId: RdFileId?, val line: Int?, val isOnBreakpoint: Boolean)

class DebuggerModel : RdExtBase() {
  val lightSuspendContext = bindableChild("lightSuspendContext", RdProperty<LightSuspendContextModel?>(null))
  val isMouseHoverPopupsEnabled = bindableChild("isMouseHoverPopupsEnabled", RdProperty(true))
  val pfSessions = bindableChild("pfSessions", RdMap<Int, SessionPortForwarding>())
}

val Solution.debuggerModel: DebuggerModel get() = getOrCreateExtension("debuggerModel", DebuggerModel::class) { DebuggerModel() }
