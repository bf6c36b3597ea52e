package com.jetbrains.rdserver.clipboard

import com.jetbrains.rd.ide.model.ClipboardContent
import com.jetbrains.rd.ide.model.RemoteFileAddress
import com.jetbrains.rd.ide.model.SplitIde
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

/** Files of the other side on the clipboard, as a list of [RemoteFileAddress]es. */
val RemoteFileListDataFlavor: DataFlavor = DataFlavor(List::class.java, "Remote file list")

/** Files copied on the other side: their addresses, and their names as text. */
private class RemoteFileListTransferable(val files: List<RemoteFileAddress>) : Transferable {
  // The file list comes first, so receivers that take the first flavor they understand get the
  // addresses before plain text.
  override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(RemoteFileListDataFlavor, DataFlavor.stringFlavor)

  override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor in transferDataFlavors

  override fun getTransferData(flavor: DataFlavor): Any = when (flavor) {
    RemoteFileListDataFlavor -> files
    // Names only, one per line. For example, files a.txt and b.txt give the text "a.txt\nb.txt".
    DataFlavor.stringFlavor -> files.joinToString("\n") { it.name }
    else -> throw UnsupportedFlavorException(flavor)
  }
}

/** The clipboard content [source] copied: the files it holds, which are remote files here, else its text. */
fun extractClipboardTransferableFromModel(content: ClipboardContent, source: SplitIde): Transferable =
  if (content.files.isNotEmpty() && source == SplitIde.Client) RemoteFileListTransferable(content.files) else StringSelection(content.text.orEmpty())

/** The host's clipboard content for a client, as text. */
fun wrapClipboardTransferableIntoModel(content: Transferable?, internal: Boolean): ClipboardContent {
  // Only text goes out, and the file list is always empty. Content without a string flavor gives
  // null text.
  val text = content?.takeIf { it.isDataFlavorSupported(DataFlavor.stringFlavor) }?.getTransferData(DataFlavor.stringFlavor) as String?
  return ClipboardContent(text, emptyList(), internal)
}
