/*
 * Carries a project view selection as a pane id plus node ids, encodes and decodes it so it can
 * travel as custom data-context data, and turns it back into tree nodes on the backend. The
 * selection is read under BackendDataKeys.PROJECT_VIEW_SELECTION and decoded by Serializer.
 * getNodes then looks up each id in that pane through the session's project view host.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.ide.CustomDataContextSerializer
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.projectView.BackendProjectViewHost
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

data class BackendProjectViewSelection(private val paneId: String, private val ids: List<Int>) {
  fun getNodes(session: ClientProjectSession): List<AbstractTreeNode<*>> {
    val host = BackendProjectViewHost.getInstance(session)
    // Ids the host cannot resolve are dropped and order is kept; for ids [3, 7] where only 7
    // exists in the pane, the result holds just the node for 7.
    return ids.mapNotNull { id -> host.getNodeById(paneId, id) }
  }

  /** The selection as the client sends it with an action: `{"paneId": "...", "ids": [...]}`. */
  object Serializer : KSerializer<BackendProjectViewSelection> {
    private val idsSerializer = ListSerializer(Int.serializer())

    /**
     * Element indices 0 and 1 follow the order declared here and must match the indices used in
     * serialize and deserialize.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("BackendProjectViewSelection") {
      element("paneId", String.serializer().descriptor)
      element("ids", idsSerializer.descriptor)
    }

    override fun serialize(encoder: Encoder, value: BackendProjectViewSelection) = encoder.encodeStructure(descriptor) {
      encodeStringElement(descriptor, 0, value.paneId)
      encodeSerializableElement(descriptor, 1, idsSerializer, value.ids)
    }

    override fun deserialize(decoder: Decoder): BackendProjectViewSelection = decoder.decodeStructure(descriptor) {
      var paneId: String? = null
      // Missing ids decode to an empty list, while a missing paneId fails below; if an element
      // appears twice, the last value read wins.
      var ids = emptyList<Int>()
      while (true) {
        // Reads elements in whatever order the format yields them until DECODE_DONE; any index
        // other than 0 or 1 throws.
        when (val index = decodeElementIndex(descriptor)) {
          0 -> paneId = decodeStringElement(descriptor, 0)
          1 -> ids = decodeSerializableElement(descriptor, 1, idsSerializer)
          CompositeDecoder.DECODE_DONE -> break
          else -> throw SerializationException("Unexpected element $index")
        }
      }
      BackendProjectViewSelection(paneId ?: throw SerializationException("No paneId"), ids)
    }
  }
}

/** Lets the client's project view selection come with the actions it invokes, as custom data. */
internal class BackendProjectViewSelectionSerializer : CustomDataContextSerializer<BackendProjectViewSelection> {
  override val key: DataKey<BackendProjectViewSelection> get() = BackendDataKeys.PROJECT_VIEW_SELECTION
  override val serializer: KSerializer<BackendProjectViewSelection> get() = BackendProjectViewSelection.Serializer
}
