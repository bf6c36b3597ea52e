package com.jetbrains.rdserver

import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.CodeStructureTreeNodesList
import it.unimi.dsi.fastutil.ints.Int2ObjectMap

/**
 * The structure view built for a selected file; [viewModel] is null when the file has no structure
 * view builder or is no longer valid.
 */
class StructureViewData(val viewModel: StructureViewModel?, val file: VirtualFile)

/**
 * A converted structure tree as sent to the client, with the tree elements its node ids stand for,
 * so that a navigate request can be resolved against the tree last sent.
 */
class StructureModel(val structureNodesList: CodeStructureTreeNodesList, val idToElementMap: Int2ObjectMap<TreeElement>)
