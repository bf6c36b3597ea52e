// Stand-in for the generated protocol models: popup menus (intention menus) that a client shows and asks the host to run.
package com.jetbrains.ide.model.popups

import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.RichAttributedTextModel

/** Where a popup menu is shown. */
abstract class RdPopupWindowContext

/**
 * A plain class, so two default contexts are equal only if they are the same object. An
 * rd-generated class with no fields treats any two instances of the same type as equal.
 */
class RdDefaultPopupWindowContext : RdPopupWindowContext()

data class RdGutterMarkPopupWindowContext(val offset: Int) : RdPopupWindowContext()

enum class RdPopupMenuItemKind { ErrorFix, InspectionFix, Intention, Gutter, Notification, Other }

enum class RdPopupMenuItemPriority { TOP, HIGH, NORMAL, LOW, BOTTOM }

data class RdCustomizableIntentionActionProperties(
  val isShowIcon: Boolean,
  val isSelectable: Boolean,
  val isShowSubmenu: Boolean,
  val tooltipText: String?,
)

data class RdPopupMenuModelItem(
  val id: Int,
  val icon: IconModel?,
  val toggleState: Boolean?,
  val text: RichAttributedTextModel,
  val shortcut: RichAttributedTextModel?,
  val actionId: String?,
  val additionalText: RichAttributedTextModel?,
  val hasSeparatorBefore: Boolean?,
  val isMnemonicsAllowed: Boolean,
  val isShowMnemonics: Boolean,
  val showExpandSubmenu: Boolean,
  val isSeparator: Boolean,
  val isSelectable: Boolean,
  val submenuItems: List<RdPopupMenuModelItem>,
  val rdKind: RdPopupMenuItemKind,
  val priority: RdPopupMenuItemPriority?,
  val customizableIntentionActionProperties: RdCustomizableIntentionActionProperties?,
)

data class RdPopupMenuModelItems(val items: List<RdPopupMenuModelItem>, val selectedIndex: Int, val firstVisibleIndex: Int)

/** A preview of what an intention would do. */
abstract class RdIntentionPreviewInfo

data class RdIntentionPreviewHtml(val html: String) : RdIntentionPreviewInfo()

data class RdIntentionPreviewInfoStringFileType(val fileTypeName: String, val info: RdIntentionPreviewInfo?)

class RdPopupSubmenuModel(val parentItem: Int?, val hasMnemonics: Boolean, val shouldShowIcons: Boolean) : RdBindableBase() {
  val items = bindableChild("items", RdOptionalProperty<RdPopupMenuModelItems>())
  val executeItem = bindableChild("executeItem", RdCall<Int, Boolean>())
  val isPrepared = bindableChild("isPrepared", RdProperty(false))
}

/** The client's request to open the submenu of an item; the host answers by setting [submenu]. */
class RdPopupSubmenuExpandRequest(val expandedItem: Int) : RdBindableBase() {
  val submenu = bindableChild("submenu", RdOptionalProperty<RdPopupSubmenuModel>())
}

class RdPopupMenuModel(
  val advertisements: List<String>,
  val windowContext: RdPopupWindowContext,
  val title: String?,
  val isInteractive: Boolean,
  val isModal: Boolean,
) : RdBindableBase() {
  val items = bindableChild("items", RdOptionalProperty<RdPopupMenuModelItems>())
  val executeItem = bindableChild("executeItem", RdCall<Int, Boolean>())
  val previewItem = bindableChild("previewItem", RdCall<Int, RdIntentionPreviewInfo?>())
  val expandSubmenu = bindableChild("expandSubmenu", RdProperty<RdPopupSubmenuExpandRequest?>(null))
  val isPrepared = bindableChild("isPrepared", RdProperty(false))
}
