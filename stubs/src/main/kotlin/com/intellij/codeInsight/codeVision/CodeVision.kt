// Stand-in for the IDE platform: code vision lenses (entries, providers, the per-editor lens context and the project host with its settings).
package com.intellij.codeInsight.codeVision

import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.reactive.ViewableSet
import java.awt.event.MouseEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

enum class CodeVisionAnchorKind { Top, Default, NearScroll, Right, EmptySpace }

sealed class CodeVisionRelativeOrdering {
  class CodeVisionRelativeOrderingAfter(val id: String) : CodeVisionRelativeOrdering()
  class CodeVisionRelativeOrderingBefore(val id: String) : CodeVisionRelativeOrdering()
  object CodeVisionRelativeOrderingFirst : CodeVisionRelativeOrdering()
  object CodeVisionRelativeOrderingLast : CodeVisionRelativeOrdering()
}

/** One lens shown by a provider; click handlers find the mouse event in its user data. */
abstract class CodeVisionEntry(val providerId: String, val icon: Icon?, val longPresentation: String, val tooltip: String) : UserDataHolderBase()

/** The entry a lens highlighter shows. */
val codeVisionEntryOnHighlighterKey: Key<CodeVisionEntry> = Key.create("CodeVisionEntryOnHighlighter")

/** The mouse event of the click being handled. */
val codeVisionEntryMouseEventKey: Key<MouseEvent> = Key.create("CodeVisionEntryMouseEvent")

/** Makes lenses and answers clicks on them. */
interface CodeVisionProvider {
  val id: String
  val name: String
  val groupId: String get() = id
  val defaultAnchor: CodeVisionAnchorKind get() = CodeVisionAnchorKind.Default
  val relativeOrderings: List<CodeVisionRelativeOrdering> get() = emptyList()
  fun handleClick(editor: Editor, textRange: TextRange, entry: CodeVisionEntry)
  fun handleExtraAction(editor: Editor, textRange: TextRange, entry: CodeVisionEntry, actionId: String) {}

  companion object {
    val EP_NAME = ExtensionPointName<CodeVisionProvider>("com.intellij.codeInsight.codeVisionProvider", CodeVisionProvider::class.java)
  }
}

/** Tells listeners which lens markers of an editor were added, changed or removed. */
class CodeVisionModel {
  interface Listener {
    fun onLensesAddedOrUpdated(lensesMarkers: Iterable<RangeMarker>)
    fun onLensesRemoved(lensesMarkers: Iterable<RangeMarker>)
  }

  private val listeners = CopyOnWriteArrayList<Listener>()

  fun addCodeVisionListener(lifetime: Lifetime, listener: Listener) {
    listeners.add(listener)
    lifetime.onTermination { listeners.remove(listener) }
  }

  internal fun fireAddedOrUpdated(markers: List<RangeMarker>) = listeners.forEach { it.onLensesAddedOrUpdated(markers) }
  internal fun fireRemoved(markers: List<RangeMarker>) = listeners.forEach { it.onLensesRemoved(markers) }
}

/** The lenses of one editor: range markers carrying their entry under [codeVisionEntryOnHighlighterKey]. */
class EditorCodeVisionContext(val editor: Editor) {
  val codeVisionModel = CodeVisionModel()
  private val markers = CopyOnWriteArrayList<RangeMarker>()

  val validResult: Sequence<RangeMarker> get() = markers.asSequence().filter { it.isValid }

  fun addOrUpdateLenses(lenses: List<RangeMarker>) {
    markers.addAllAbsent(lenses)
    codeVisionModel.fireAddedOrUpdated(lenses)
  }

  fun removeLenses(lenses: List<RangeMarker>) {
    markers.removeAll(lenses.toSet())
    codeVisionModel.fireRemoved(lenses)
  }
}

private val LENS_CONTEXT = Key.create<EditorCodeVisionContext>("EditorCodeVisionContext")

/** Every editor of a project has its lens context, made on first use. */
var Editor.lensContext: EditorCodeVisionContext?
  get() = getUserData(LENS_CONTEXT) ?: project?.let { synchronized(this) { getUserData(LENS_CONTEXT) ?: EditorCodeVisionContext(this).also { c -> putUserData(LENS_CONTEXT, c) } } }
  set(value) = putUserData(LENS_CONTEXT, value)

/** The code vision settings of the IDE, as observable values. */
class CodeVisionSettingsLiveModel {
  val isEnabled = Property(true)
  val defaultPosition = Property(CodeVisionAnchorKind.Top)
  val visibleMetricsAboveDeclarationCount = Property(5)
  val visibleMetricsNextToDeclarationCount = Property(5)
  val disabledCodeVisionProviderIds = ViewableSet<String>()
  val codeVisionGroupToPosition = ViewableMap<String, CodeVisionAnchorKind>()
}

/** The project's code vision: its providers, settings and the clicks on lenses. */
@Service(Service.Level.PROJECT)
class CodeVisionHost(val project: Project) {
  val lifeSettingModel = CodeVisionSettingsLiveModel()

  val providers: List<CodeVisionProvider> get() = CodeVisionProvider.EP_NAME.extensionList

  fun handleLensClick(editor: Editor, range: TextRange, entry: CodeVisionEntry) {
    providers.firstOrNull { it.id == entry.providerId }?.handleClick(editor, range, entry)
  }
}
