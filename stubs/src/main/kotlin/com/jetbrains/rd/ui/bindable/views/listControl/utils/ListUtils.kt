// Stand-in for the protocol library's UI binding: walking up a component's containers.
package com.jetbrains.rd.ui.bindable.views.listControl.utils

import java.awt.Component

/** The component, its parent, and so on up to its window. */
fun Component.pathToRoot(): Sequence<Component> = generateSequence(this) { it.parent }
