/*
 * Builds, once at construction, a catalog of settings configurables for the given project, or for
 * the application when the project is null. The extension-point configurables are walked twice.
 * The first walk records each parent's children and the descriptors of registered parent groups.
 * The second walk caches each configurable by id and emits a ConfigurableInfo carrying its sorted
 * child list. Color settings pages are then dropped from the info list. Each step checks for
 * project disposal and returns early, so the results may be partial.
 */
package com.jetbrains.rdserver.options

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableWithId
import com.intellij.openapi.options.colors.ColorSettingsPage
import com.intellij.openapi.options.ex.ConfigurableExtensionPointUtil
import com.intellij.openapi.options.ex.ConfigurableGroupEP
import com.intellij.openapi.options.ex.ConfigurableWrapper
import com.intellij.openapi.options.ex.HierarchicalConfigurable
import com.intellij.openapi.options.ex.Weighted
import com.intellij.openapi.options.newEditor.SettingsTreeView
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.NaturalComparator
import com.jetbrains.codeWithMe.model.ConfigurableChild
import com.jetbrains.codeWithMe.model.ConfigurableGroupInfo
import com.jetbrains.codeWithMe.model.ConfigurableInfo
import com.jetbrains.rd.platform.rdProjectId
import java.util.concurrent.CancellationException

internal class BackendConfigurablesStorage(private val project: Project?) {

  companion object {
    private val LOG: Logger = logger<BackendConfigurablesStorage>()
    /**
     * Heavier children come first, and ties are ordered by display name in natural order: weights
     * 10, 0, 0 named "B", "Item 10", "Item 2" sort as "B", "Item 2", "Item 10".
     */
    private val configurableChildComparator: Comparator<ConfigurableChild> = compareByDescending<ConfigurableChild> { it.weight }
                                                                                .thenBy(NaturalComparator.INSTANCE) { it.displayName }
  }

  //keys are configurable ids
  private val idsToConfigurablesCache = mutableMapOf<String, Configurable>()

  /**
   * Holds one entry per distinct id, added by addRecursively after that configurable's children,
   * so child entries precede their parent's.
   */
  private val configurablesInfos: MutableList<ConfigurableInfo> = mutableListOf()
  /**
   * Keyed by group id; when a group is seen again, the first descriptor stored is kept.
   */
  private val groupInfos: MutableMap<String, ConfigurableGroupInfo> = mutableMapOf()

  init {
    // We should check project isDisposed.
    if (!isProjectDisposed()) {
      // Collection runs only here, so disposal after construction leaves whatever was gathered
      // unchanged.
      collectConfigurables()
    }
  }

  private fun collectConfigurables() {
    val allConfigurables = ConfigurableExtensionPointUtil.getConfigurables(project, true)
      .filterIsInstance<ConfigurableWithId>()
    val parentToChild = mutableMapOf<String, MutableSet<ConfigurableChild>>()
    // The first walk must finish before the second, because addRecursively reads the complete
    // child set of each parent from parentToChild.
    allConfigurables.forEach {
      // This return leaves collectConfigurables entirely, so filterConfigurables is skipped as
      // well.
      if (isProjectDisposed()) return
      processParentChildDepRecursively(it, getParentId(it), parentToChild)
    }
    allConfigurables.forEach {
      if (isProjectDisposed()) return
      addRecursively(it, getParentId(it), parentToChild)
    }
    filterConfigurables()
  }

  fun getConfigurable(id: String): Configurable? = idsToConfigurablesCache[id]
  fun getAllConfigurables(): Collection<Configurable> = idsToConfigurablesCache.values
  fun getConfigurablesInfos(): List<ConfigurableInfo> = configurablesInfos
  /**
   * Returns a copy of the group values, so callers do not see later map changes.
   */
  fun getGroupInfos(): List<ConfigurableGroupInfo> = groupInfos.values.toList()

  private fun filterConfigurables() {
    val idsToFilterOut = HashSet<String>()
    //add ids for filtering
    ColorSettingsPage.EP_NAME.forEachExtensionSafe {
      // These ids are removed only from the info list; idsToConfigurablesCache still holds those
      // configurables.
      val id = "reference.settingsdialog.IDE.editor.colors." + it.id
      idsToFilterOut.add(id)
    }
    //do filtering
    configurablesInfos.removeIf { idsToFilterOut.contains(it.id) }
  }

  private fun processParentChildDepRecursively(
    configurable: ConfigurableWithId,
    parentId: String?,
    parentToChild: MutableMap<String, MutableSet<ConfigurableChild>>,
  ) {
    if (isProjectDisposed()) {
      return
    }

    // A configurable whose id cannot be read is skipped along with its whole subtree.
    val id = getIdSafe(configurable) ?: return

    if (parentId != null) {
      parentToChild
        .getOrPut(parentId) { mutableSetOf() }
        .add(ConfigurableChild(
          id = id,
          displayName = configurable.displayName,
          weight = getWeight(configurable)))
      // A group info is recorded only when the parent id names a registered ConfigurableGroupEP.
      val parentGroup = ConfigurableGroupEP.find(parentId)
      if (parentGroup != null) {
        groupInfos.putIfAbsent(parentGroup.id, ConfigurableGroupInfo(
          id = parentGroup.id,
          parentId = parentGroup.parentId,
          weight = parentGroup.weight,
          displayName = parentGroup.displayName,
          description = parentGroup.description))
      }
    }
    // Children are recorded under this configurable's id. A configurable reachable through two
    // parents is listed under both.
    processChildren(configurable) {
      processParentChildDepRecursively(it, id, parentToChild)
    }
  }

  private fun addRecursively(
    configurable: ConfigurableWithId,
    parentId: String?,
    parentToChild: MutableMap<String, MutableSet<ConfigurableChild>>,
  ) {
    if (isProjectDisposed()) {
      return
    }

    val id = getIdSafe(configurable) ?: return
    // The first occurrence wins, keeping the parentId it was reached with; later visits skip the
    // whole subtree.
    if (idsToConfigurablesCache.putIfAbsent(id, configurable) != null) {
      return
    }

    processChildren(configurable) {
      addRecursively(it, id, parentToChild)
    }

    if (isProjectDisposed()) {
      return
    }
    
    // Falls back to the id so the info always has a display name.
    val displayName = configurable.displayName ?: run {
      LOG.error("can't get displayName for configurable with id=$id")
      id
    }

    // This local shadows the constructor's project; isProjectDisposed still checks the
    // constructor's project.
    val project = SettingsTreeView.prepareProject(null, configurable)
    val configurableProjectId = project?.rdProjectId

    if (isProjectDisposed()) {
      return
    }
    val description = configurable.asConfigurableGroup()?.description

    if (isProjectDisposed()) {
      return
    }
    val isTopComponentProvider = configurable.asTopComponentProvider() != null

    if (isProjectDisposed()) {
      return
    }
    // This is null rather than empty when no children were recorded for this id.
    val children = parentToChild[id]?.sortedWith(configurableChildComparator)
    configurablesInfos.add(ConfigurableInfo(
      id = id,
      parentId = parentId,
      displayName = displayName,
      description = description,
      children = children,
      weight = getWeight(configurable),
      isTopComponentProvider = isTopComponentProvider,
      projectId = configurableProjectId,
      configurableClass = configurable::class.java.name))
  }

  private fun getWeight(configurable: Configurable): Int = if (configurable is Weighted) configurable.weight else 0

  /**
   * A HierarchicalConfigurable's own parent id takes precedence, then a wrapper's extension-point
   * group id; otherwise the configurable is top-level.
   */
  private fun getParentId(configurable: Configurable): String? {
    if (configurable is HierarchicalConfigurable) {
      configurable.parentId?.let { return it }
    }
    if (configurable is ConfigurableWrapper) {
      configurable.extensionPoint?.let { return it.groupId }
    }
    return null
  }

  /**
   * Only Composite configurables have children here, and children without an id type are ignored.
   */
  private fun processChildren(configurable: Configurable, action: (ConfigurableWithId) -> Unit) {
    if (isProjectDisposed()) {
      return
    }
    (configurable as? Configurable.Composite)?.configurables?.filterIsInstance<ConfigurableWithId>()?.forEach {
      if (!isProjectDisposed()) {
        action(it)
      }
    }
  }

  private fun getIdSafe(configurable: ConfigurableWithId): String? {
    return try {
      configurable.id
    } catch (ce: CancellationException) {
      throw ce
    } catch (ex: Exception) {
      LOG.error("Can't retrieve configurable id for $configurable", ex)
      null
    }
  }

  /**
   * A null project, meaning application scope, never counts as disposed.
   */
  private fun isProjectDisposed(): Boolean = project?.isDisposed ?: false
}
