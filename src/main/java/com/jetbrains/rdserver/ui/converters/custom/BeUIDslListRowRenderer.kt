/*
 * Renders list rows two ways: the superclass builds the Swing row, and the same row is mirrored as
 * a BeGrid model stored on the returned component under the client property "BE_CONTROL_MODEL".
 * Each getListCellRendererComponent call stores fresh row parameters holding an empty horizontal
 * grid, then calls the superclass, which runs renderContent. renderContent calls the icon, text
 * and switch_ overrides, and each appends a matching Be control to that grid. The parameters must
 * be stored before the superclass call, or the appended controls are dropped.
 */
package com.jetbrains.rdserver.ui.converters.custom

import com.intellij.ide.IdeBundle
import com.intellij.ui.dsl.listCellRenderer.LcrIconInitParams
import com.intellij.ui.dsl.listCellRenderer.LcrInitParams
import com.intellij.ui.dsl.listCellRenderer.LcrRow
import com.intellij.ui.dsl.listCellRenderer.LcrSwitchInitParams
import com.intellij.ui.dsl.listCellRenderer.LcrTextInitParams
import com.intellij.ui.dsl.listCellRenderer.impl.LcrRowImpl
import com.intellij.ui.dsl.listCellRenderer.impl.LcrTextInitParamsImpl
import com.intellij.util.ui.JBUI
import com.jetbrains.ide.model.uiautomation.BeAlignment
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeIcon
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeToggleButton
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.richText
import com.jetbrains.rd.ui.bedsl.dsl.withColor
import com.jetbrains.rd.ui.bedsl.extensions.addElement
import com.jetbrains.rd.ui.bindable.views.utils.toBeFontStyle
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rdserver.richText
import java.awt.Color
import java.awt.Component
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.ListCellRenderer

internal class BeUIDslListRowRenderer<T>(renderContent: (LcrRow<T>) -> Unit) : LcrRowImpl<T>(renderContent),
    ListCellRenderer<T> {
    /**
     * Holds the row being rendered and is replaced on every render call, so the grid only gathers
     * controls for the current row.
     */
    private var listCellRendererParams: ListCellRendererParams<T>? = null

    /**
     * When non-null, the finished grid is wrapped with this color before it is attached to the
     * component.
     */
    var background: Color? = null
    var selectionColor: Color? = null

    /**
     * The default beContent builds a new empty grid for each instance, so every render starts with
     * no elements.
     */
    data class ListCellRendererParams<T>(
        val list: JList<out T>,
        val value: T,
        val index: Int,
        val selected: Boolean,
        val cellHasFocus: Boolean,
        val beContent: BeGrid = horizontalGrid { }
    )

    override fun getListCellRendererComponent(
        list: JList<out T>,
        value: T,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean,
    ): Component {
        // This must run before the superclass call, because that call runs renderContent, whose
        // icon, text and switch_ calls append to this grid.
        this.listCellRendererParams = ListCellRendererParams(list, value, index, isSelected, cellHasFocus)
        val content = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
        // By now the grid holds every control added while renderContent ran.
        var beContent: BeControl = listCellRendererParams!!.beContent
        // With no background, the plain grid is stored as is.
        if (background != null) {
            beContent = beContent.withColor(background!!)
        }
        (content as? JComponent)?.putClientProperty("BE_CONTROL_MODEL", beContent)
        return content
    }

    @Deprecated("Will be removed because we want to get rid of swing dependency for RemDev")
    fun getList(): JList<out T> {
        return listCellRendererParams!!.list
    }

    /**
     * These accessors return the row most recently passed to getListCellRendererComponent and
     * throw NullPointerException before the first render.
     */
    fun getValue(): T {
        return listCellRendererParams!!.value
    }

    fun getIndex(): Int {
        return listCellRendererParams!!.index
    }

    fun getSelected(): Boolean {
        return listCellRendererParams!!.selected
    }

    fun getCellHasFocus(): Boolean {
        return listCellRendererParams!!.cellHasFocus
    }

    fun gap(gap: LcrRow.Gap) {
    }

    override fun icon(icon: Icon, init: ((LcrIconInitParams) -> Unit)?) {
        super.icon(icon, init)
        // init is run a second time on a separate params object so its alignment can be read for
        // the Be model.
        val param = LcrIconInitParams()
        init?.invoke(param)
        val iconModel = icon.toModel()
        // Only icons that toModel can convert get a BeIcon in the grid.
        if (iconModel != null) {
            val beIcon = BeIcon().also {
                it.icon.set(iconModel)
            }
            this.addElement(
                control = beIcon,
                align = param.align
            )
        }
    }

    override fun text(text: String, init: ((LcrTextInitParams) -> Unit)?) {
        super.text(text, init)
        val foreground = JBUI.CurrentTheme.List.FOREGROUND
        // Starts from the list theme foreground and this renderer's font, so init can override
        // them before they are read.
        val param = LcrTextInitParamsImpl(foreground, this.getFont())
        init?.invoke(param)
        // Text with attributes becomes rich text, otherwise a plain label, and both take their
        // font style from param.font.
        val control = if (param.attributes != null) {
            richText(richText {
                this.append(text, param.attributes!!)
            })
        } else {
            label(text)
        }.apply {
            this.settings.fontStyle.set(param.font.toBeFontStyle())
        }
        this.addElement(
            control = control,
            align = param.align
        )
    }

    override fun switch_(isOn: Boolean, init: ((LcrSwitchInitParams) -> Unit)?) {
        super.switch_(isOn, init)
        val param = LcrSwitchInitParams()
        init?.invoke(param)
        // The switch is mirrored as a toggle button labelled with the localized on or off text.
        val s: String = if (isOn) IdeBundle.message("ui.button.on") else IdeBundle.message("ui.button.off")
        val beSwitchLabel = label(s)

        val control = BeToggleButton(beSwitchLabel)
        this.addElement(
            control = control,
            align = param.align
        )
    }

    private fun addElement(
        control: BeControl,
        align: LcrInitParams.Align?,
    ) {
        // For example, a null align gives Default with Fit sizing, and LEFT gives Left with Fill
        // sizing.
        val alignment = when (align) {
            null -> BeAlignment.Default
            LcrInitParams.Align.LEFT -> BeAlignment.Left
            LcrInitParams.Align.CENTER -> BeAlignment.Center
            LcrInitParams.Align.RIGHT -> BeAlignment.Right
        }
        val rowFilling = if (align != null) BeSizingType.Fill else BeSizingType.Fit
        // Nothing is added when no row parameters are set.
        listCellRendererParams?.beContent?.addElement(
            control = control,
            rowFilling = rowFilling,
            alignment = alignment
        )
    }
}
