// Stand-in for the IDE platform: components whose UI lives on the frontend: the backend keeps a placeholder with the component's id.
package com.intellij.ui.split

import com.intellij.openapi.project.Project
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope

/** Names a split component: the place it is shown at and the model behind it. */
data class SplitComponentId(val placeId: String, val modelUid: String)

/** Stands in the backend's Swing tree for a component shown by the frontend; alive while its scope is. */
class SplitComponentPlaceholder(val project: Project, val scope: CoroutineScope, val id: SplitComponentId) : JComponent()
