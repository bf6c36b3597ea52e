/*
 * Decides, for each client session, which IDE actions the backend serves, what file or run access
 * each one needs, how each call is routed, and which action ids or shortcuts are refused. Every
 * answer comes from fixed tables in the companion object, plus a small map that
 * getConditionallyWhiteListedIds rebuilds on each call from session and platform state. The
 * whitelist side (getActionIds, getAccessRequirements, isWhiteListed) and the blacklist side
 * (isBlackListed) are computed independently, so one id can satisfy both, for example
 * "QuickEvaluateExpression". While trace logging is on, isBlackListed also records how each id was
 * classified, writing into public mutable maps in the companion.
 */
package com.jetbrains.rdserver.actions

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.util.FileStructureUtil
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rd.actions.isSingleFirstLetter
import com.jetbrains.rd.actions.isUpperLetter
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rdserver.debugger.BackendDebuggerHost

import java.awt.event.KeyEvent
import javax.swing.KeyStroke

import org.intellij.lang.annotations.Language

/**
 * Holds no instance state. Every method reads only the companion tables, the session and platform
 * flags, so all instances give the same answers for the same session.
 */
class DefaultBackendDelegatingActionIdsProvider : BackendDelegatingActionIdsProvider {
  /**
   * Rebuilt on every call, so its answer follows the session's debugger choice and the current
   * file structure popup setting. It takes the DEBUGGER_WHITE_LISTED_IDS entries when
   * useLuxDebugger holds, and adds "FileStructurePopup" with read access when the split popup is
   * off. With neither condition the map is empty. getAccessRequirements consults it only after
   * ACTION_IDS, so an id present in both would keep the ACTION_IDS requirement.
   */
  private fun getConditionallyWhiteListedIds(session: ClientAppSession): Map<String, AccessRequirements> {
    return buildMap {
      // Adds step, resume, pause, breakpoint and watch ids with their run, read or write
      // requirements. Every one of these ids is also in BLACK_LISTED_ACTION_IDS, so isBlackListed
      // still reports them as blacklisted when they are registered, whatever this branch decides.
      if (BackendDebuggerHost.useLuxDebugger(session)) putAll(DEBUGGER_WHITE_LISTED_IDS)
      // "FileStructurePopup" is also in the explicit blacklist. When this branch applies, the id
      // is both whitelisted with read access and blacklisted, and this class reports both answers
      // unchanged.
      if (!FileStructureUtil.isSplitPopupEnabled()) put("FileStructurePopup", READ_ACCESS)
    }
  }

  /**
   * Returns the ids offered for backend delegation: every ACTION_IDS key, the session-dependent
   * keys, and the ACTION_TO_STRATEGY ids routed to the backend. Ids found only in
   * EDITOR_ACTION_WITH_IMMEDIATE_RESULT_IDS or in getDuplicatedActionIds are not part of this set,
   * although isWhiteListed accepts them.
   */
  override fun getActionIds(session: ClientAppSession): Set<String> {
    // Set plus builds a new set, so an id present in both sources appears only once.
    val set = ACTION_IDS.keys + this.getConditionallyWhiteListedIds(session).keys

    // Keeps only the Backend and BackendWhenAvailableByHint entries. Every entry in the shown
    // ACTION_TO_STRATEGY is FrontendFirst, so with these entries the filter yields an empty map
    // and adds no ids.
    val destination = ACTION_TO_STRATEGY.filter { (_, v) ->
      v == ActionCallStrategyKind.Backend || v == ActionCallStrategyKind.BackendWhenAvailableByHint
    }
    return set + destination.keys
  }

  /**
   * When an id sits in several tables, the lookup order decides the answer: ACTION_IDS first, then
   * the session map, then the editor map. For example, "Build" gives BUILD_ACCESS, and
   * "EditorPaste" falls through to the editor map and gives WRITE_ACCESS. "StepOver" gives
   * RUN_ACCESS only when the lux debugger is in use and null otherwise, and an unlisted id gives
   * null.
   */
  override fun getAccessRequirements(actionId: String, session: ClientAppSession): AccessRequirements? =
    ACTION_IDS[actionId] ?: getConditionallyWhiteListedIds(session)[actionId] ?: EDITOR_ACTION_WITH_IMMEDIATE_RESULT_IDS[actionId]

  /**
   * The explicit strategy table wins. Any other editor-map id defaults to FrontendFirst, and
   * everything else gets null. So "EditorEnter" resolves through ACTION_TO_STRATEGY, "EditorPaste"
   * through the fallback, and "Build" to null. The session is never read. "NextTemplateVariable"
   * and "PreviousTemplateVariable" get FrontendFirst here, while getAccessRequirements returns
   * null for them.
   */
  override fun getCallStrategy(actionId: String, session: ClientAppSession): ActionCallStrategyKind? =
    ACTION_TO_STRATEGY[actionId]
    ?: if (EDITOR_ACTION_WITH_IMMEDIATE_RESULT_IDS.containsKey(actionId)) ActionCallStrategyKind.FrontendFirst else null


  /**
   * Decides blacklisting by action id alone, without reading the session. It returns true only for
   * a registered action that is in BLACK_LISTED_ACTION_IDS or declares FrontendOnly or Disabled
   * remote behavior. The substring check and everything in the trace block only feed diagnostics
   * and never change the returned value.
   */
  override fun isBlackListed(actionId: String, session: ClientAppSession): Boolean {
    // Membership is an exact, case-sensitive match. It is evaluated here, before the registration
    // check, but it only counts for registered actions.
    val inExplicitBlackList = BLACK_LISTED_ACTION_IDS.contains(actionId)
    // Picks the first entry of BLACK_LISTED_SUBSTRINGS that occurs in the id, using case-sensitive
    // contains; setOf keeps insertion order, so the first match in declaration order wins. For
    // "ToggleBookmark0" that is "Toggle", and for "EditorSelectWord" it is "Select". The match
    // only feeds the trace-time maps.
    val substringThatBlacklisted = BLACK_LISTED_SUBSTRINGS.firstOrNull { actionId.contains(it) }
    val hasBlackListedSubstring = substringThatBlacklisted != null

    // Ids with no registered action return false at once, even when they appear in the explicit
    // blacklist. No trace map is updated for them.
    val action = ActionManager.getInstance().getAction(actionId)
                 ?: return false // unknown action ids are not blacklisted

    // The declared remote behavior is the second blacklist source. FrontendOnly and Disabled
    // blacklist the action, and any other value leaves the decision to the explicit set.
    val actionDeclaredBehavior = ActionRemoteBehaviorSpecification.getActionDeclaredBehavior(action)
    val blackListedByInterface = when (actionDeclaredBehavior) {
      ActionRemoteBehavior.FrontendOnly -> true
      ActionRemoteBehavior.Disabled -> true
      else -> false
    }
    // For example, a registered "Exit" is blacklisted through the explicit set whatever it
    // declares, and a registered action declaring FrontendOnly is blacklisted even if no table
    // names it. "ToggleBookmark0" matches the substring "Toggle" but is not blacklisted unless one
    // of these two sources applies.
    val blackListed = inExplicitBlackList || blackListedByInterface

    // Everything in this block runs only while trace logging is enabled, and it only records or
    // logs. The value returned at the end was already fixed above.
    @Suppress("KotlinConstantConditions")
    if (logger.isTraceEnabled) {
      // Records ids that a substring would have matched but whose declared behavior does not
      // blacklist them. The map is keyed by id, with the matching substring as the value.
      if (hasBlackListedSubstring && !blackListedByInterface) {
        actionChangedFrontendToBackend[actionId] = substringThatBlacklisted
      }

      // Records ids blacklisted by declared behavior that no substring matched, so the value
      // stored here is always null.
      if (!hasBlackListedSubstring && blackListedByInterface) {
        actionChangedBackendToFrontend[actionId] = substringThatBlacklisted
      }

      // Queries the declared behavior a second time, this time to test for BackendOnly, which
      // counts as a whitelist by interface.
      val whiteListedByInterface =
        ActionRemoteBehaviorSpecification.getActionDeclaredBehavior(action) == ActionRemoteBehavior.BackendOnly

      // Both interface maps store the matching substring or null. That value shows, per id,
      // whether a word from BLACK_LISTED_SUBSTRINGS also matched the declared classification.
      if (blackListedByInterface) {
        blackListByInterface[actionId] = substringThatBlacklisted
      }

      if (whiteListedByInterface) {
        whiteListByInterface[actionId] = substringThatBlacklisted
      }

      // record actions that are matched only by a substring of their id
      if (hasBlackListedSubstring && !blackListedByInterface && !whiteListedByInterface && !WERE_BLACK_LISTED_BY_WORD_BUT_NOT_TO_BE.contains(
          actionId) && !WERE_BLACK_LISTED_BY_WORD_SHOULD_BE.contains(actionId)) {
        // skip ids with known prefixes
        val matchedPrefix = WERE_BLACK_LISTED_BY_WORD_BUT_NOT_TO_BE_PREFIXES.any { actionId.startsWith(it, true) }
        // skip actions whose class lives in a known package
        if (!matchedPrefix) {
          // Class.getName gives the binary name, so a nested action class reports its outer
          // class's package and a dollar-separated simple name. The package prefixes are tested
          // against this string.
          val className = action.javaClass.name
          val matchedPackage = WERE_BLACK_LISTED_BY_WORD_BUT_NOT_TO_BE_BY_PACKAGE_PREFIXES.any {
            className.startsWith(it, true)
          }
          // This last gate drops ids that some whitelist table already holds.
          // DEBUGGER_WHITE_LISTED_IDS is checked whether or not the session uses the lux debugger,
          // while the duplicated ids and ACTION_TO_STRATEGY are not checked.
          if (!matchedPackage &&
              !DEBUGGER_WHITE_LISTED_IDS.containsKey(actionId) &&
              !ACTION_IDS.containsKey(actionId) &&
              !EDITOR_ACTION_WITH_IMMEDIATE_RESULT_IDS.containsKey(actionId)) {
            // An id is recorded only if a substring matched, it declares none of FrontendOnly,
            // Disabled or BackendOnly, it is in neither exception set, its id and class name match
            // no exception prefix, and no whitelist table holds it. For example,
            // "ProjectView.ShowModules" matches "Show" but is skipped by the "ProjectView."
            // prefix. Entries accumulate across calls, and nothing in this class removes them.
            blackListByWords[actionId] = substringThatBlacklisted
          }
        }
      }

      // Blacklisted ids get a trace line naming which sources matched. The substring fields are
      // reported even though they did not decide the result.
      if (blackListed) {
        if (logger.isTraceEnabled) {
          logger.trace(
            "Action $actionId is blacklisted: inExplicitBlackList=$inExplicitBlackList, hasBlackListedSubstring=$hasBlackListedSubstring, substring=$substringThatBlacklisted")
        }
        // Groups get one more trace message. ActionManager is asked again by id, so the check
        // reflects the registered action.
        val isGroup = ActionManager.getInstance().isGroup(actionId)
        if (isGroup) {
          if (logger.isTraceEnabled) {
            logger.trace("Action $actionId is a group and blacklisted. Consider enabling this group on backend.")
          }
        }
      }
    }

    return blackListed
  }

  /**
   * Shortcut-level blacklist, independent of the id-level one; the session is not read. Any
   * shortcut accepted by isUpperLetter or isSingleFirstLetter is refused for every action. Beyond
   * that, only shortcuts listed in BLACK_LISTED_SHORTCUTS are restricted, and each of those is
   * reserved for exactly one action id.
   */
  override fun isBlackListed(actionId: String, shortcut: Shortcut, session: ClientAppSession): Boolean {
    if (isUpperLetter(shortcut) || isSingleFirstLetter(shortcut)) return true
    // Unlisted shortcuts are allowed: the elvis returns false before any id comparison is made.
    val allowedActionId = BLACK_LISTED_SHORTCUTS[shortcut] ?: return false

    // Plain Enter gives false for "EditorEnter" and true for any other id, such as
    // "EditorSplitLine".
    return actionId != allowedActionId
  }

  /**
   * True if any whitelist source holds the id: ACTION_IDS, the session map, a backend-routed
   * strategy, the duplicated ids or the editor map. For example, "EditorPaste" is accepted through
   * the editor map, and "ShowLog" only when running from sources. "NextTemplateVariable" is
   * rejected, because its strategy is FrontendFirst and no access table lists it. Both the session
   * map and the duplicated ids are rebuilt on each call.
   */
  override fun isWhiteListed(actionId: String, session: ClientAppSession): Boolean =
    ACTION_IDS.keys.contains(actionId) ||
    getConditionallyWhiteListedIds(session).keys.contains(actionId) ||
    ACTION_TO_STRATEGY[actionId] == ActionCallStrategyKind.Backend ||
    ACTION_TO_STRATEGY[actionId] == ActionCallStrategyKind.BackendWhenAvailableByHint ||
    actionId in getDuplicatedActionIds(session) ||
    EDITOR_ACTION_WITH_IMMEDIATE_RESULT_IDS.containsKey(actionId)

  /**
   * Yields "ShowLog" only when PluginManagerCore reports that the IDE is running from sources, and
   * an empty list otherwise. isWhiteListed accepts the ids returned here.
   */
  override fun getDuplicatedActionIds(session: ClientAppSession): Collection<String> =
    if (PluginManagerCore.isRunningFromSources()) listOf("ShowLog") else emptyList()

  /**
   * Everything here is shared by all instances. The five public mutable maps are the only
   * collections that change after initialization; the other tables are read-only.
   */
  companion object {
    // Its trace level gates every diagnostic map update and trace message in isBlackListed.
    private val logger = Logger.getInstance(DefaultBackendDelegatingActionIdsProvider::class.java)

    // The following maps are filled by isBlackListed only while trace logging is enabled
    val blackListByWords = mutableMapOf<String, String?>()

    // actions declared as FrontendOnly or Disabled
    val blackListByInterface = mutableMapOf<String, String?>()

    // actions declared as BackendOnly
    val whiteListByInterface = mutableMapOf<String, String?>()


    // These two maps, like the three above, are public and mutable, so any code can read them.
    // This class only writes them, and only inside the trace block of isBlackListed.
    val actionChangedFrontendToBackend = mutableMapOf<String, String?>()
    val actionChangedBackendToFrontend = mutableMapOf<String, String?>()


    // Access bundles shared by the tables below. BUILD needs full file and full run access, WRITE
    // needs full file access, READ needs read-only file access, and RUN needs full run access. The
    // lookup methods return these same instances.
    private val BUILD_ACCESS = AccessRequirements.of(FileAccessLevel.FullAccess, RunAccessLevel.FullAccess)
    private val WRITE_ACCESS = AccessRequirements.of(FileAccessLevel.FullAccess)
    private val READ_ACCESS = AccessRequirements.of(FileAccessLevel.Readonly)
    private val RUN_ACCESS = AccessRequirements.of(RunAccessLevel.FullAccess)

    // Holds only seven entries, all FrontendFirst. Five of them also appear in
    // EDITOR_ACTION_WITH_IMMEDIATE_RESULT_IDS, so getCallStrategy would return FrontendFirst for
    // them even without this map. "NextTemplateVariable" and "PreviousTemplateVariable" get their
    // strategy only from here.
    private val ACTION_TO_STRATEGY = mapOf(
      "EditorEscape" to ActionCallStrategyKind.FrontendFirst,
      "NextTemplateVariable" to ActionCallStrategyKind.FrontendFirst,
      "PreviousTemplateVariable" to ActionCallStrategyKind.FrontendFirst,
      "EditorEnter" to ActionCallStrategyKind.FrontendFirst,
      "EditorChooseLookupItem" to ActionCallStrategyKind.FrontendFirst,
      "EditorChooseLookupItemReplace" to ActionCallStrategyKind.FrontendFirst,
      "EditorChooseLookupItemCompleteStatement" to ActionCallStrategyKind.FrontendFirst,
    )

    // editor actions that are called with the FrontendFirst strategy
    @Language("devkit-action-id")
    private val EDITOR_ACTION_WITH_IMMEDIATE_RESULT_IDS = mapOf(
      "EditorPaste" to WRITE_ACCESS,
      "EditorPasteSimple" to WRITE_ACCESS,
      "EditorDelete" to WRITE_ACCESS,
      "EditorDeleteToWordStart" to WRITE_ACCESS,
      "EditorDeleteToWordEnd" to WRITE_ACCESS,
      "EditorDeleteLine" to WRITE_ACCESS,
      "EditorEnter" to WRITE_ACCESS,
      "EditorStartNewLine" to WRITE_ACCESS,
      "EditorSplitLine" to WRITE_ACCESS,

      "EditorTextStart" to READ_ACCESS,
      "EditorTextEnd" to READ_ACCESS,
      "EditorForwardParagraph" to READ_ACCESS,
      "EditorBackwardParagraph" to READ_ACCESS,
      "EditorForwardParagraphWithSelection" to READ_ACCESS,
      "EditorBackwardParagraphWithSelection" to READ_ACCESS,
      "EditorTextStartWithSelection" to READ_ACCESS,
      "EditorTextEndWithSelection" to READ_ACCESS,
      "EditorLineStart" to READ_ACCESS,
      "EditorLineEnd" to READ_ACCESS,
      "EditorLineStartWithSelection" to READ_ACCESS,
      "EditorLineEndWithSelection" to READ_ACCESS,

      "EditorBackSpace" to WRITE_ACCESS,

      "EditorLeftWithSelection" to READ_ACCESS,
      "EditorRightWithSelection" to READ_ACCESS,
      "EditorUpWithSelection" to READ_ACCESS,
      "EditorDownWithSelection" to READ_ACCESS,

      "EditorSwapSelectionBoundaries" to READ_ACCESS,

      "EditorUp" to READ_ACCESS,
      "EditorLeft" to READ_ACCESS,
      "EditorDown" to READ_ACCESS,
      "EditorRight" to READ_ACCESS,

      "EditorNextWord" to READ_ACCESS,
      "EditorPreviousWord" to READ_ACCESS,
      "EditorNextWordWithSelection" to READ_ACCESS,
      "EditorPreviousWordWithSelection" to READ_ACCESS,

      "EditorTab" to WRITE_ACCESS,
      "EditorJoinLines" to WRITE_ACCESS,
      "EditorToggleCase" to WRITE_ACCESS,
      "EditorStartNewLineBefore" to WRITE_ACCESS,

      "EditorIndentSelection" to WRITE_ACCESS,
      "EditorUnindentSelection" to WRITE_ACCESS,
      "MoveLineUp" to WRITE_ACCESS,
      "MoveLineDown" to WRITE_ACCESS,
      "EditorDuplicate" to WRITE_ACCESS,
      "EditorDuplicateLines" to WRITE_ACCESS,
      "EditorSortLines" to WRITE_ACCESS,
      "EditorReverseLines" to WRITE_ACCESS,
      "EditorEscape" to READ_ACCESS,

      "EditorChooseLookupItem" to WRITE_ACCESS,
      "EditorChooseLookupItemReplace" to WRITE_ACCESS,
      "EditorChooseLookupItemCompleteStatement" to WRITE_ACCESS)

    // The main whitelist: ids accepted for every session, each with its required access.
    // getAccessRequirements consults it before any other table, and getActionIds and isWhiteListed
    // include all of its keys. "QuickEvaluateExpression" and "CompareClipboardWithSelection" are
    // also in BLACK_LISTED_ACTION_IDS, so for those two, when registered, both isWhiteListed and
    // isBlackListed return true.
    @Language("devkit-action-id")
    private val ACTION_IDS = mapOf(
      "\$Undo" to WRITE_ACCESS,
      "\$Redo" to WRITE_ACCESS,

      "EditorSelectWord" to READ_ACCESS,
      "EditorUnSelectWord" to READ_ACCESS,
      "EditorToggleStickySelection" to READ_ACCESS,

      "EditorEscape" to READ_ACCESS,
      "MoveStatementUp" to WRITE_ACCESS,
      "MoveStatementDown" to WRITE_ACCESS,
      "EditorCompleteStatement" to WRITE_ACCESS,
      "MoveElementLeft" to WRITE_ACCESS,
      "MoveElementRight" to WRITE_ACCESS,
      "EditorCodeBlockStart" to READ_ACCESS,
      "EditorCodeBlockEnd" to READ_ACCESS,
      "EditorCodeBlockStartWithSelection" to READ_ACCESS,
      "EditorCodeBlockEndWithSelection" to READ_ACCESS,
      "CommentByBlockComment" to WRITE_ACCESS,
      "CommentByLineComment" to WRITE_ACCESS,
      "ParameterInfo" to READ_ACCESS,
      "EditorCut" to WRITE_ACCESS,
      "EditorCopy" to READ_ACCESS,
      "\$Cut" to WRITE_ACCESS,
      "\$Copy" to READ_ACCESS,
      "\$Paste" to WRITE_ACCESS,
      "CompileDirty" to BUILD_ACCESS,
      "Build" to BUILD_ACCESS,

      "MoreRunToolbarActions" to RUN_ACCESS,
      "XDebugger.ToolWindow.TopToolbar" to RUN_ACCESS,
      "XDebugger.ToolWindow.TopToolbar3" to RUN_ACCESS,
      "XDebugger.ToolWindow.TopToolbar3.Extra" to RUN_ACCESS,
      "XDebugger.Frames.Tree.Popup" to RUN_ACCESS,
      "XDebugger.Variables.Tree.Popup" to RUN_ACCESS,
      "XDebugger.Watches.Tree.Popup" to RUN_ACCESS,
      "XDebugger.ValueGroup" to RUN_ACCESS,
      "Debugger.ViewAsGroup" to RUN_ACCESS,
      "DebuggingActionsGroup" to RUN_ACCESS,
      "RunClass" to RUN_ACCESS,
      "DebugClass" to RUN_ACCESS,
      "Debugger.PopFrame" to RUN_ACCESS,
      "StepIntoMyCode" to RUN_ACCESS,
      "StreamTracerAction" to RUN_ACCESS,
      "Debugger.CallTracer" to RUN_ACCESS,
      "Debugger.StepOutOfBlock" to RUN_ACCESS,
      "Debugger.ForceEarlyReturn" to RUN_ACCESS,
      "Debugger.ThrowException" to RUN_ACCESS,
      "Debugger.CustomizeThreadsView" to RUN_ACCESS,
      "Debugger.AddSteppingFilter" to RUN_ACCESS,
      "Debugger.AsyncStacks" to RUN_ACCESS,
      "Debugger.NewCustomField" to RUN_ACCESS,
      "Debugger.ViewText" to RUN_ACCESS,
      "Debugger.ShowTypes" to RUN_ACCESS,
      "Debugger.MuteRenderers" to RUN_ACCESS,
      "ShowFullyQualifiedTypeNamesSettingAction" to RUN_ACCESS,
      "ShowHexValueForIntegersSettingAction" to RUN_ACCESS,
      "RawNodeForDebuggerBrowsableValuesSettingAction" to RUN_ACCESS,
      "ShowCompilerGeneratedMembersAction" to RUN_ACCESS,
      "ShowTypeVariables" to RUN_ACCESS,
      "XDebugger.PinToTop" to RUN_ACCESS,
      "SetDataBreakpoint" to RUN_ACCESS,
      "RiderDebuggerDisableMethodToInvokeAction" to RUN_ACCESS,

      "DumpThreads" to AccessRequirements.Owner,
      "ExportToEclipse" to AccessRequirements.Owner,
      "ExportToHTML" to AccessRequirements.Owner,
      "LocalHistory.PutLabel" to AccessRequirements.Owner,
      "LocalHistory.ShowHistory" to AccessRequirements.Owner,
      "LocalHistory.ShowSelectionHistory" to AccessRequirements.Owner,
      "NewJavaDiagram" to AccessRequirements.Owner,
      "NewModulesDiagram" to AccessRequirements.Owner,
      "Print" to AccessRequirements.Owner,
      "AssociateWithFileType" to AccessRequirements.Owner,
      "ToggleReadOnlyAttribute" to AccessRequirements.Owner,
      "RecentChanges" to AccessRequirements.Owner,
      "TogglePresentationAssistantAction" to AccessRequirements.Owner,
      "EditorToggleShowBreadcrumbs" to READ_ACCESS,

      "SaveDocument" to WRITE_ACCESS,
      "SaveAll" to WRITE_ACCESS,
      "OptimizeImports" to WRITE_ACCESS,
      "AutoIndentLines" to WRITE_ACCESS,
      "EmacsStyleIndent" to WRITE_ACCESS,

      "GotoDeclaration" to READ_ACCESS,
      "GotoTypeDeclaration" to READ_ACCESS,
      "GotoSuperMethod" to READ_ACCESS,
      "GotoImplementation" to READ_ACCESS,
      "FindUsages" to READ_ACCESS,
      "ShowUsages" to READ_ACCESS,
      "EditorMatchBrace" to READ_ACCESS,
      "QuickImplementations" to READ_ACCESS,

      "UsageGrouping.FileStructure" to READ_ACCESS,

      "DelegateMethods" to WRITE_ACCESS,
      "ImplementMethods" to WRITE_ACCESS,
      "OverrideMethods" to WRITE_ACCESS,

      "InspectCode" to AccessRequirements.Owner,
      "CodeCleanup" to AccessRequirements.Owner,
      "RunInspection" to AccessRequirements.Owner,
      "ViewOfflineInspection" to AccessRequirements.Owner,
      "InferNullity" to AccessRequirements.Owner,
      "DupLocate" to AccessRequirements.Owner,
      "SliceBackward" to AccessRequirements.Owner,
      "SliceForward" to AccessRequirements.Owner,
      "ShowPackageDeps" to AccessRequirements.Owner,
      "ShowBackwardPackageDeps" to AccessRequirements.Owner,
      "ShowModulesDependencies" to AccessRequirements.Owner,
      "ShowPackageCycles" to AccessRequirements.Owner,
      "DSM.Analyze" to AccessRequirements.Owner,
      "Unscramble" to AccessRequirements.Owner,
      "SaveAsTemplate" to AccessRequirements.Owner,
      "ShowReformatFileDialog" to AccessRequirements.Owner,

      "Generate" to WRITE_ACCESS,
      "SurroundWith" to WRITE_ACCESS,
      "MethodDown" to WRITE_ACCESS,
      "MethodUp" to WRITE_ACCESS,
      "CodeCompletion" to WRITE_ACCESS,
      "SmartTypeCompletion" to WRITE_ACCESS,
      "ClassNameCompletion" to WRITE_ACCESS,
      "RenameElement" to WRITE_ACCESS,
      "ChangeSignature" to AccessRequirements.Owner,
      "ConvertToInstanceMethod" to AccessRequirements.Owner,
      "CopyElement" to AccessRequirements.Owner,
      "EncapsulateFields" to AccessRequirements.Owner,
      "ExtractClass" to AccessRequirements.Owner,
      "ExtractInterface" to AccessRequirements.Owner,
      "ExtractSuperclass" to AccessRequirements.Owner,
      "Generify" to AccessRequirements.Owner,
      "InheritanceToDelegation" to AccessRequirements.Owner,
      "Inline" to WRITE_ACCESS,
      "IntroduceFunctionalParameter" to AccessRequirements.Owner,
      "IntroduceParameterObject" to AccessRequirements.Owner,
      "IntroduceVariable" to AccessRequirements.Owner,
      "InvertBoolean" to AccessRequirements.Owner,
      "MakeStatic" to AccessRequirements.Owner,
      "MembersPullUp" to AccessRequirements.Owner,
      "MemberPushDown" to AccessRequirements.Owner,
      "MethodDuplicates" to AccessRequirements.Owner,
      "Move" to AccessRequirements.Owner,
      "NewMigration" to AccessRequirements.Owner,
      "RenameFile" to AccessRequirements.Owner,
      "ReplaceMethodWithMethodObject" to AccessRequirements.Owner,
      "SafeDelete" to WRITE_ACCESS,
      "TurnRefsToSuper" to AccessRequirements.Owner,
      "com.intellij.httpClient.actions.ConvertCurlToHttpRequestAction" to AccessRequirements.Owner,
      "com.intellij.space.actions.SpaceLoginAction" to AccessRequirements.Owner,
      "com.intellij.space.actions.SpaceLogoutAction" to AccessRequirements.Owner,
      "com.intellij.space.vcs.clone.SpaceCloneAction" to AccessRequirements.Owner,
      "com.intellij.space.vcs.share.SpaceShareProjectAction" to AccessRequirements.Owner,
      "com.jetbrains.php.composer.ComposerInitSupportAction" to AccessRequirements.Owner,
      "com.jetbrains.php.framework.FrameworkRunConsoleAction" to AccessRequirements.Owner,
      "com.jetbrains.plugins.remotesdk.console.RunSshConsoleAction" to AccessRequirements.Owner,
      "com.intellij.restructuredtext.python.sphinx.RunSphinxQuickStartAction" to AccessRequirements.Owner,
      "ComposerSelfUpdateAction" to AccessRequirements.Owner,
      "context.load" to AccessRequirements.Owner,
      "context.save" to AccessRequirements.Owner,
      "context.clear" to AccessRequirements.Owner,
      "CreateSetupPy" to AccessRequirements.Owner,
      "DBGPProxy.Init" to AccessRequirements.Owner,
      "DBGPProxy.Stop" to AccessRequirements.Owner,
      "GenerateJavadoc" to AccessRequirements.Owner,
      "Groovy.Console" to AccessRequirements.Owner,
      "HTTPClient.NewRequestInToolMenuAction" to AccessRequirements.Owner,
      "JShell.Console" to AccessRequirements.Owner,
      "Markdown.ImportFromDocx" to AccessRequirements.Owner,
      "PsiViewer" to AccessRequirements.Owner,
      "PsiViewerForContext" to AccessRequirements.Owner,
      "tasks.configure.servers" to AccessRequirements.Owner,
      "tasks.create.changelist" to AccessRequirements.Owner,
      "tasks.edit" to AccessRequirements.Owner,
      "tasks.goto" to AccessRequirements.Owner,
      "tasks.switch" to AccessRequirements.Owner,
      "WebDeployment.BrowseServers" to AccessRequirements.Owner,
      "WebDeployment.Options" to AccessRequirements.Owner,
      "WebServicesPlugin.GenerateJAXBSchemasFromJava" to AccessRequirements.Owner,
      "WebServicesPlugin.GenerateWsdlFromJava" to AccessRequirements.Owner,
      "WebServicesPlugin.MonitorSoapMessages" to AccessRequirements.Owner,
      "XdebugAnalyzeProfilerSnapshotAction" to AccessRequirements.Owner,
      "ProjectViewPopupMenu" to READ_ACCESS,
      "SolutionViewContextMenu" to READ_ACCESS,

      "NewGroup" to WRITE_ACCESS,
      "NewModuleInGroup" to WRITE_ACCESS,
      "NewElement" to WRITE_ACCESS,

      "CompareTwoFiles" to AccessRequirements.Owner,

      "ShowUmlDiagram" to AccessRequirements.Owner,
      "ShowUmlDiagramPopup" to AccessRequirements.Owner,
      "UML.ShowChanges" to AccessRequirements.Owner,

      "TypeHierarchy" to READ_ACCESS,

      "HighlightUsagesInFile" to READ_ACCESS,

      "CopyReference" to READ_ACCESS,
      "ContextRun" to RUN_ACCESS,
      "ContextDebug" to RUN_ACCESS,
      "RerunFailedTests" to RUN_ACCESS,
      "Rerun" to RUN_ACCESS,

      "Annotate" to READ_ACCESS,

      "ChooseRunConfiguration" to RUN_ACCESS,
      "ChooseDebugConfiguration" to RUN_ACCESS,

      "Git.Branches" to AccessRequirements.Owner,
      "Git.Clone" to AccessRequirements.Owner,
      "Git.Configure.Remotes" to AccessRequirements.Owner,
      "Git.CreateNewBranch" to AccessRequirements.Owner,
      "Git.Merge" to AccessRequirements.Owner,
      "Git.Pull" to AccessRequirements.Owner,
      "Git.Rebase" to AccessRequirements.Owner,
      "Git.Reset" to AccessRequirements.Owner,
      "Git.Stash" to AccessRequirements.Owner,
      "Git.Tag" to AccessRequirements.Owner,
      "Git.Unstash" to AccessRequirements.Owner,
      "Git.Fetch" to AccessRequirements.Owner,
      "Git.Add" to AccessRequirements.Owner,
      "Github.Create.Gist" to AccessRequirements.Owner,
      "Github.Share" to AccessRequirements.Owner,
      "Vcs.Push" to AccessRequirements.Owner,

      "Vcs.RollbackChangedLines" to WRITE_ACCESS,
      "Vcs.ShowDiffChangedLines" to READ_ACCESS,
      "Vcs.UpdateProject" to AccessRequirements.Owner,
      "Vcs.ShowHistoryForBlock" to AccessRequirements.Owner,
      "Vcs.ShowTabbedFileHistory" to AccessRequirements.Owner,
      "Vcs.QuickListPopupAction" to AccessRequirements.Owner,

      "CheckinFiles" to AccessRequirements.Owner,
      "CheckinProject" to AccessRequirements.Owner,
      "CompareClipboardWithSelection" to READ_ACCESS,
      "Compare.SameVersion" to READ_ACCESS,
      "Diff.ShowDiff" to READ_ACCESS,
      "ChangesView.ApplyPatch" to AccessRequirements.Owner,
      "ChangesView.CreatePatch" to AccessRequirements.Owner,
      "ChangesView.GroupBy" to READ_ACCESS,
      "ChangesView.GroupBy.Directory" to READ_ACCESS,
      "ChangesView.GroupBy.Module" to READ_ACCESS,
      "ChangesView.GroupBy.Repository" to READ_ACCESS,
      "ChangesView.Revert" to AccessRequirements.Owner,
      "ChangesView.Shelve" to AccessRequirements.Owner,

      "EditSource" to READ_ACCESS,


      "BackendBeControlsDSLShowCase" to READ_ACCESS,

      "com.intellij.space.vcs.actions.SpaceMainToolBarAction" to AccessRequirements.Owner,
      "ExternalSystem.ProjectRefreshActionGroup" to RUN_ACCESS,

      // Bookmarks
      "ToggleBookmark" to WRITE_ACCESS,
      "ToggleBookmark0" to WRITE_ACCESS,
      "ToggleBookmark1" to WRITE_ACCESS,
      "ToggleBookmark2" to WRITE_ACCESS,
      "ToggleBookmark3" to WRITE_ACCESS,
      "ToggleBookmark4" to WRITE_ACCESS,
      "ToggleBookmark5" to WRITE_ACCESS,
      "ToggleBookmark6" to WRITE_ACCESS,
      "ToggleBookmark7" to WRITE_ACCESS,
      "ToggleBookmark8" to WRITE_ACCESS,
      "ToggleBookmark9" to WRITE_ACCESS,
      "ToggleBookmarkA" to WRITE_ACCESS,
      "ToggleBookmarkB" to WRITE_ACCESS,
      "ToggleBookmarkC" to WRITE_ACCESS,
      "ToggleBookmarkD" to WRITE_ACCESS,
      "ToggleBookmarkE" to WRITE_ACCESS,
      "ToggleBookmarkF" to WRITE_ACCESS,
      "ToggleBookmarkG" to WRITE_ACCESS,
      "ToggleBookmarkH" to WRITE_ACCESS,
      "ToggleBookmarkI" to WRITE_ACCESS,
      "ToggleBookmarkJ" to WRITE_ACCESS,
      "ToggleBookmarkK" to WRITE_ACCESS,
      "ToggleBookmarkL" to WRITE_ACCESS,
      "ToggleBookmarkM" to WRITE_ACCESS,
      "ToggleBookmarkN" to WRITE_ACCESS,
      "ToggleBookmarkO" to WRITE_ACCESS,
      "ToggleBookmarkP" to WRITE_ACCESS,
      "ToggleBookmarkQ" to WRITE_ACCESS,
      "ToggleBookmarkR" to WRITE_ACCESS,
      "ToggleBookmarkS" to WRITE_ACCESS,
      "ToggleBookmarkT" to WRITE_ACCESS,
      "ToggleBookmarkU" to WRITE_ACCESS,
      "ToggleBookmarkV" to WRITE_ACCESS,
      "ToggleBookmarkW" to WRITE_ACCESS,
      "ToggleBookmarkX" to WRITE_ACCESS,
      "ToggleBookmarkY" to WRITE_ACCESS,
      "ToggleBookmarkZ" to WRITE_ACCESS,
      "DeleteMnemonicFromBookmark" to WRITE_ACCESS,
      "GotoBookmark0" to READ_ACCESS,
      "GotoBookmark1" to READ_ACCESS,
      "GotoBookmark2" to READ_ACCESS,
      "GotoBookmark3" to READ_ACCESS,
      "GotoBookmark4" to READ_ACCESS,
      "GotoBookmark5" to READ_ACCESS,
      "GotoBookmark6" to READ_ACCESS,
      "GotoBookmark7" to READ_ACCESS,
      "GotoBookmark8" to READ_ACCESS,
      "GotoBookmark9" to READ_ACCESS,
      "GotoBookmarkA" to READ_ACCESS,
      "GotoBookmarkB" to READ_ACCESS,
      "GotoBookmarkC" to READ_ACCESS,
      "GotoBookmarkD" to READ_ACCESS,
      "GotoBookmarkE" to READ_ACCESS,
      "GotoBookmarkF" to READ_ACCESS,
      "GotoBookmarkG" to READ_ACCESS,
      "GotoBookmarkH" to READ_ACCESS,
      "GotoBookmarkI" to READ_ACCESS,
      "GotoBookmarkJ" to READ_ACCESS,
      "GotoBookmarkK" to READ_ACCESS,
      "GotoBookmarkL" to READ_ACCESS,
      "GotoBookmarkM" to READ_ACCESS,
      "GotoBookmarkN" to READ_ACCESS,
      "GotoBookmarkO" to READ_ACCESS,
      "GotoBookmarkP" to READ_ACCESS,
      "GotoBookmarkQ" to READ_ACCESS,
      "GotoBookmarkR" to READ_ACCESS,
      "GotoBookmarkS" to READ_ACCESS,
      "GotoBookmarkT" to READ_ACCESS,
      "GotoBookmarkU" to READ_ACCESS,
      "GotoBookmarkV" to READ_ACCESS,
      "GotoBookmarkW" to READ_ACCESS,
      "GotoBookmarkX" to READ_ACCESS,
      "GotoBookmarkY" to READ_ACCESS,
      "GotoBookmarkZ" to READ_ACCESS,

      "ToggleRenderedDocPresentationForAll" to READ_ACCESS,
      "DocCommentGutterIconContextMenu" to READ_ACCESS,
      "ToggleRenderedDocPresentation" to READ_ACCESS,

      "TodoViewGroupByGroup" to READ_ACCESS,
      "TodoViewGroupByShowModules" to READ_ACCESS,
      "TodoViewGroupByShowPackages" to READ_ACCESS,
      "TodoViewGroupByFlattenPackage" to READ_ACCESS,

      "CallInlineCompletionAction" to WRITE_ACCESS,
      "CallMultiLineCompletionAction" to WRITE_ACCESS,

      "ShowTips" to AccessRequirements.Owner,
      "ViewInplaceComments" to AccessRequirements.Owner,
      "ProjectView.ShowModules" to AccessRequirements.Owner,
      "ProjectView.ShowMembers" to AccessRequirements.Owner,
      "ProjectView.ShowExcludedFiles" to AccessRequirements.Owner,
      "ProjectView.ShowVisibilityIcons" to AccessRequirements.Owner,
      "ProjectView.ShowLibraryContents" to AccessRequirements.Owner,
      "ProjectView.ShowScratchesAndConsoles" to AccessRequirements.Owner,
      "ProjectView.FlattenModules" to AccessRequirements.Owner,
      "ProjectView.FlattenPackages" to AccessRequirements.Owner,
      "ProjectView.HideEmptyMiddlePackages" to AccessRequirements.Owner,
      "ProjectView.AbbreviatePackageNames" to AccessRequirements.Owner,
      "ProjectView.CompactDirectories" to AccessRequirements.Owner,
      "ProjectView.ManualOrder" to AccessRequirements.Owner,
      "ProjectView.SortByName" to AccessRequirements.Owner,
      "ProjectView.SortByType" to AccessRequirements.Owner,
      "ProjectView.SortByTimeDescending" to AccessRequirements.Owner,
      "ProjectView.SortByTimeAscending" to AccessRequirements.Owner,
      "ProjectView.FoldersAlwaysOnTop" to AccessRequirements.Owner,
      "QuickEvaluateExpression" to RUN_ACCESS,
      "FrontendMarkObjectAction" to RUN_ACCESS,
    )

    // Action ids that are always blacklisted
    @Language("devkit-action-id")
    private val BLACK_LISTED_ACTION_IDS = setOf(
      "CodeWithMeUsersAction",
      "CWMHostShowPopupAction",

      "EditorToggleColumnMode",

      "Exit",

      "GotoAction",
      "GotoClass",
      "GotoFile",
      "GotoLine",
      "GotoSymbol",

      "QuickDocCopy",
      "QuickJavaDoc",

      "RunConfiguration",
      "RedesignedRunConfigurationSelector",
      "StopWithDropDown",
      "RunToolbarMainActionGroup",
      "RunToolbarMainActionsGroup",
      "RunToolbarActionsGroup",
      "RunToolbarSlotContextMenuGroup",

      "SearchEverywhere",
      "SettingsEntryPoint",

      "Switcher",

      "ToggleLineBreakpoint",

      "CacheRecovery",
      "CleanupEventLog",

      "ExternalToolsGroup",
      "GenerateFromTestCreatorsGroup",
      "MacrosGroup",
      "NewFromTemplate",

      "ServiceViewItemPopupGroup",
      "ServiceViewItemToolbarGroup",

      "UpdateEventsSchemeAction",

      "Internal",

      "FindInPath",
      "ReplaceInPath",
      "FindSelectionInPath",

      "FileStructurePopup",

      "EditorPageUp",
      "EditorPageDown",
      "EditorScrollDown",
      "EditorScrollUp",
      "EditorLookupDown",
      "EditorLookupUp",
      "EditorMoveToPageBottom",
      "EditorMoveToPageTop",

      "HostCodeWithMeMainGroup",
      "CopyJoinLinkAction",
      "CurrentLeadUnfollowAction",
      "OpenCallWindowAction",
      "EnableVoiceCallAction",
      "EscUnfollowUserAction",
      "ForceOthersToFollowAction",
      "GetJoinLinkAction",
      "JoinCallAction",
      "ShowPermissionsAction",
      "ShutdownCodeWithMe",
      "SingleUserFollowAction",
      "SingleJumpToCursorAction",

      "Find",
      "Replace",
      "FindNext",
      "FindPrevious",

      "SelectAllOccurrences",
      "SelectNextOccurrence",
      "UnselectPreviousOccurrence",

      "FindWordAtCaret",
      "FindPrevWordAtCaret",

      "\$SelectAll",

      "EditMacros",
      "PlaybackLastMacro",
      "PlaySavedMacrosAction",
      "StartStopMacroRecording",

      "ChangeCodeStyleScheme",
      "ChangeColorScheme",
      "ChangeInspectionProfile",
      "ChangeKeymap",
      "ChangeLaf",
      "ChangeView",
      "CompareClipboardWithSelection",
      "CustomizeUI",
      "EditorSetContentBasedBidiTextDirection",
      "EditorSetLtrBidiTextDirection",
      "EditorSetRtlBidiTextDirection",
      "RecentChangedFiles",
      "RecentFiles",
      "RecentLocations",
      "QuickChangeScheme",
      "ViewMembersInNavigationBar",
      "ViewNavigationBar",
      "ViewToolBar",
      "Back",
      "Forward",

      "Coverage",
      "DlvRewindAction",
      "GenerateCoverageReport",
      "GoCoreDumpAction",
      "GoReplayTraceAction",
      "ImportTestsFromFile",
      "ManageTargets",
      "PhpValidateWebServer",
      "Profiler",
      "SetNextStatement",
      "StopBackgroundProcesses",
      "liveedit.UpdateRunningApplication",
      "WindowMenu",
      "RestoreDefaultLayout",
      "StoreDefaultLayout",
      "About",
      "CaptureCPUUsageData",
      "CaptureMemorySnapShot",
      "CheckForUpdate",
      "CollectZippedLogs",
      "CollectTroubleshootingInformation",
      "DeleteOldAppDirs",
      "EditCustomProperties",
      "EditCustomVmOptions",
      "OnlineDocAction",
      "ProductivityGuide",
      "Register",
      "ReportProblem",
      "SendFeedback",
      "TechnicalSupport",
      "WhatsNewAction",
      "Console.TableResult.ColumnVisibility",
      "SplitChooser.SplitCenter",
      "QuickPreview",
      "BraceOrQuoteOut",
      "ExpandLiveTemplateByTab",
      "GuiDesigner.IncreaseIndent",
      "NextParameter",
      "SearchEverywhere.NextTab",
      "SearchEverywhere.CompleteCommand",
      "SplitChooser.NextWindow",
      "PrevParameter",
      "Graph.ActualSize",
      "GuiDesigner.CreateListener",

      "RunToolbarWidgetAction",
      "NewUiRunWidget",

      "ShowExecutionPoint",
      "StepOver",
      "StepInto",
      "SmartStepInto",
      "ForceStepInto",
      "StepOut",
      "TouchBarDebug.StepButtons",
      "TouchBarDebug.ForceStepButtons",
      "RunToCursor",
      "ForceRunToCursor",
      "EvaluateExpression",
      "Resume",
      "Pause",
      "ViewBreakpoints",
      "XDebugger.MuteBreakpoints",
      "Debugger.AddToWatch",
      "XDebugger.NewWatch",
      "XDebugger.RemoveWatch",
      "XDebugger.EditWatch",
      "XDebugger.CopyWatch",
      "XDebugger.SetValue",
      "XDebugger.CopyValue",
      "QuickEvaluateExpression",
    )

    // Substrings of action ids; a match is only recorded while trace logging is enabled
    private val BLACK_LISTED_SUBSTRINGS = setOf(
      "Break",
      "Close",
      "CodeWithMe",
      "CWM",
      "Collapse",
      "Config",
      "Expand",
      "Fold",
      "Help",
      "Hide",
      "List-",
      "NavBar-",
      "PopupMenu-",
      "Tree-",
      "Maximize",
      "Minimize",
      "Open",
      "Reopen",
      "Performance",
      "performance",
      "Problems",
      "Pin",
      "Unpin",
      "Resize",
      "Select",
      "select",
      "Show",
      "Split",
      "Unsplit",
      "Search",
      "Step",
      "Stretch",
      "Tab",
      "Toggle",
      "Welcome",
      "Window",
      "Zoom",
    )

    // Whitelisted only when the session uses the lux debugger
    @Language("devkit-action-id")
    private val DEBUGGER_WHITE_LISTED_IDS = mapOf(
      "StepOver" to RUN_ACCESS,
      "StepInto" to RUN_ACCESS,
      "SmartStepInto" to RUN_ACCESS,
      "ForceStepInto" to RUN_ACCESS,
      "StepOut" to RUN_ACCESS,
      "TouchBarDebug.StepButtons" to RUN_ACCESS,
      "TouchBarDebug.ForceStepButtons" to RUN_ACCESS,
      "RunToCursor" to RUN_ACCESS,
      "ForceRunToCursor" to RUN_ACCESS,
      "Resume" to RUN_ACCESS,
      "Pause" to RUN_ACCESS,
      "XDebugger.MuteBreakpoints" to RUN_ACCESS,
      "ViewBreakpoints" to READ_ACCESS,


      "ShowExecutionPoint" to READ_ACCESS,
      "XDebugger.RemoveWatch" to WRITE_ACCESS,
      "XDebugger.EditWatch" to WRITE_ACCESS,

      "EvaluateExpression" to RUN_ACCESS,
      "Debugger.AddToWatch" to WRITE_ACCESS,
      "XDebugger.NewWatch" to WRITE_ACCESS,
      "XDebugger.CopyWatch" to WRITE_ACCESS,
      "XDebugger.SetValue" to WRITE_ACCESS,
      "XDebugger.CopyValue" to WRITE_ACCESS)

    // Enter with no modifiers. Paired with a null second keystroke below, it forms the only
    // shortcut listed in BLACK_LISTED_SHORTCUTS.
    private val ENTER_KEY_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)
    private val ENTER_SHORTCUT = KeyboardShortcut(ENTER_KEY_STROKE, null)
    // Maps a shortcut to the single action id still allowed to use it. The shortcut overload of
    // isBlackListed finds keys by equality, so Enter with modifiers or with a second keystroke is
    // not covered.
    private val BLACK_LISTED_SHORTCUTS = mapOf(
      ENTER_SHORTCUT to "EditorEnter"
    )

    // This set and the next are exact-id exclusions for blackListByWords, checked together, so an
    // id in either one is never recorded there. Neither set changes what isBlackListed returns.
    private val WERE_BLACK_LISTED_BY_WORD_SHOULD_BE = setOf(
      "CWMTelephonyGroup",
      "CWMShowPopupActionGroup",
      "CloseEditorsGroup",
      "ActivateToolWindowActions",
      "CodeWithMe",
      "CodeWithMeGroup",
      "CodeWithMeHeaderMenuAdditionalGroup",
      "CodeWithMeHeaderMenuGroup",
      "CodeWithMeMainGroup",
      "CodeWithMeMainMenuGroup",
      "CodeWithMeNavbarGroup",
      "CodeWithMeTabActionGroup",
      "CodeWithMeToolbarGroup",
      "CodeWithMeToolbarGroupNewUi",
      "CodeWithMeUsersGroup",
      "HostCWMManageLicenseGroup",
      "HostCodeWithMeMainGroup",
      "HostCodeWithMeSubMenuGroup",
      "ExpandAllToLevel",
      "ExpandToLevel",
      "FoldingGroup",
      "UIToggleActions",
      "TouchBarEditorSearch",
      "TouchBarEditorSearch_ctrl",
      "ToggleFullScreenGroup",
      "TextEditorWithPreview.SplitGroup",
      "TableActions",
      "TabsActions",
      "WindowMenu",
      "InspectionToolWindow.TreePopup",
      "WelcomeScreen.ChangeProjectIcon",
      "WelcomeScreen.Configure",
      "WelcomeScreen.Configure.ProjectStructure",
      "WelcomeScreen.CopyProjectPath",
      "WelcomeScreen.CreateNewProject",
      "WelcomeScreen.DevelopPlugins",
      "WelcomeScreen.Documentation",
      "WelcomeScreen.Documentation.IDEA",
      "WelcomeScreen.EditGroup",
      "WelcomeScreen.KeymapGroup",
      "WelcomeScreen.LearnIdeHelp",
      "WelcomeScreen.MoveToGroup",
      "WelcomeScreen.NewGroup",
      "WelcomeScreen.OpenDirectoryProject",
      "WelcomeScreen.OpenProject",
      "WelcomeScreen.OpenSelected",
      "WelcomeScreen.Options",
      "ShowPlugins",
      "WelcomeScreen.QuickStart",
      "WelcomeScreen.QuickStart.EmptyState",
      "WelcomeScreen.QuickStart.IDEA",
      "WelcomeScreen.QuickStart.Platform",
      "WelcomeScreen.QuickStart.ProjectsState",
      "WelcomeScreen.RemoveSelected",
      "WelcomeScreen.RevealIn",
      "ShowSettings",
      "WelcomeScreenRecentProjectActionGroup"
    )

    // Matching here is exact and case-sensitive, unlike the prefix sets below, which ignore case.
    // "ShowReformatFileDialog" is listed here and also in ACTION_IDS; either one alone keeps it
    // out of blackListByWords.
    private val WERE_BLACK_LISTED_BY_WORD_BUT_NOT_TO_BE = setOf(
      "\$SearchWeb",
      "\$SelectAll",
      "ShowCommitOptionsAction",
      "ChangesView.ShowCommitOptions",
      "ChangesView.ToggleCommitUi",
      "ChangesView.ViewOptions.ShowRelatedFiles",
      "Charts.ShowChartSettings",
      "Charts.ShowSeriesSettings",
      "ChooseActiveBuildConfiguration",
      "CloudConfigAction",
      "CloudConfigActionGroup",
      "CloudConfigDisableAction",
      "CloudConfigPluginsAction",
      "CloudConfigSelfSettingsAction",
      "CloudConfigSilentlyAction",
      "CloudConfigUpdateApi",
      "ComposerConfigGroup",
      "ConfigureEventsSchemeFileAction",
      "ConvertToWindowsLineSeparators",
      "ExternalSystemView.RunConfigurationMenu",
      "ExtractMethodToolWindow.TreePopup",
      "ResetWindowsDefenderNotification",
      "ServersToolWindowToolbar",
      "LanguageSpecificFoldingGroup",
      "popup@ExpandableBookmarkContextMenu",
      "ShowTipsAction",
      "ConfigureSpecificationSourcesGroup",

      "ConvertIndentsToTabs",
      "FileOpenGroup",
      "OpenFileAction",
      "ShowDemoLuxWindow",
      "BookmarkOpenTabs",
      "BookmarkOpenTabsGroup",
      "Bookmarks.Toggle",
      "Bookmarks.ToolWindow.GearActions",
      "Bookmarks.ToolWindow.PopupMenu",
      "Bookmarks.ToolWindow.TitleActions",
      "BookmarksView.OpenInPreviewTab",
      "BookmarksView.ShowPreview",
      "JavaeeRunToolWindowToolbar",

      "ShowUsageFeatures",
      "OpenFileAction",

      "OpenModuleSettings",

      "ShowReformatFileDialog",
      "ShowSettingsAndFindUsages",
      "ShowSettingsWithAddedPattern",

      "ShowSiblingsAction",
      "Terminal.OpenInTerminal",
      "TestSearchContributors",

      "OpenInBrowserEditorContextBarGroupAction",
      "LightEditOpenFileInProject",

      "FileChooser.LightEditGotoOpenedFile",
      "ShowSiblings",
      "OpenInBrowser",

      "PluginManagerFiltersConfigureResetTrustDebugAction",
      "PluginManagerFiltersConfigureTrustOnlyJetBrainsDebugAction"
    )

    // Id prefixes, tested with startsWith ignoring case, and only for ids that matched a substring
    // and passed the exact-id exclusions. Entries without a trailing dot match more broadly: "Git"
    // covers both "Git.Pull" and "Github.Share", as well as any id beginning with "git" in any
    // case, and "Vcs" covers "Vcs.Push".
    private val WERE_BLACK_LISTED_BY_WORD_BUT_NOT_TO_BE_PREFIXES = setOf(
      "AIAssistant.",
      "CIDR.Debugger.",
      "ChangesView.",
      "CloudConfig",
      "ChangesView.",
      "Console.TableResult.",
      "DSM.",
      "DS.",
      "Git",
      "Github.",
      "Gradle.",
      "Graph.",
      "GuiDesigner.",
      "HTTPClient.",
      "Images.",
      "Jdbc.",
      "Jpa.",
      "Jupyter",
      "Kubernetes.",
      "LocalChangesView.",
      "Markdown.",
      "Maven.",
      "MemoryView.",
      "Notebook",
      "Package",
      "Perforce.",
      "ProblemsView.",
      "ProjectView.",
      "PyProfile.",
      "Qodana.",
      "RESTClient.",
      "RemoteHostView.",
      "RemoteServers.",
      "Scratch.",
      "ServiceView.",
      "Session.",
      "ShowBeans",
      "Spring",
      "Subversion.",
      "SwEditor",
      "TableResult.",
      "UML.",
      "Vcs",
      "WebDeployment.",
      "WebInspector.",
      "com.intellij.analysis.pwa.",
      "com.intellij.space.vcs.",
      "com.jetbrains.php.",
      "hg4idea.",
      "lineprofiler.",
      "org.intellij.plugins.markdown.",
      "org.jetbrains.plugins.ruby.",
      "org.jetbrains.security.toolwindow.",
      "sql.",
      "CommitView.",

      "Console.",
      "Database.",
      "DatabaseView.",
      "Diagram.",
      "DevKit.",
      "Docker.",
      "Documentation.",
      "ExternalSystem.",
      "Faces.",
      "GitLab.",
      "GoOpen",
      "JavaScript",
      "Ktor",
      "Profiler.",
      "Kotlin",
      "Playwright.",
      "XPathView.",
      "WebServicesPlugin.",
      "Svn.",
      "SelectKotlin",
      "PyProfiler.",
      "PublishGroup.",
      "Php",
    )

    // Tested against the runtime class name of the action, not its id, and only after no id prefix
    // matched; matching ignores case. Entries without a trailing dot, such as
    // "org.jetbrains.plugins.ruby", match any name that merely begins with those characters. A hit
    // keeps the id out of blackListByWords and does not affect the returned result.
    private val WERE_BLACK_LISTED_BY_WORD_BUT_NOT_TO_BE_BY_PACKAGE_PREFIXES = setOf(
      "org.jetbrains.kotlin.",
      "com.intellij.swagger.",
      "com.intellij.json.",
      "com.intellij.aqua.",
      "com.jetbrains.php.",
      "com.goide.",
      "com.intellij.microservices.",
      "com.intellij.sisyphus.",
      "com.jetbrains.python.",
      "com.intellij.database.",
      "com.intellij.lang.javascript.",
      "com.intellij.javascript.",
      "org.editorconfig.",
      "org.jetbrains.plugins.ruby",
      "com.intellij.javaee",
      "com.intellij.internal.statistic.devkit",
      "com.intellij.jpa.",
      "com.intellij.lang.properties.",
      "com.intellij.settingsSync.",
      "com.intellij.ide.bookmark.",
      "com.intellij.psi.css.",
      "com.intellij.ide.license.",
      "com.intellij.profiler.",
      "com.intellij.compiler.",
      "com.intellij.openapi.fileChooser.",
      "com.intellij.diff.",
      "com.intellij.openapi.vcs.",
      "com.intellij.execution.testDiscovery.",
      "org.jetbrains.kotlinx.",
      "com.intellij.refactoring.",
      "org.jetbrains.plugins.javaFX.",
      "com.jetbrains.plugins.webDeployment.",
      "com.intellij.testIntegration.",
      "com.intellij.htmltools.",
    )
  }
}
