/*
 * Converts an ImplementationViewComponent into a Be model laid out as a vertical grid with two
 * rows. The top row holds a nested grid that first shows the single-entry panel with margins.
 * Whenever the file chooser combo box reports a renderer change, this content may be replaced by
 * the combo box if it is visible. The bottom row stretches to show the viewing panel. Child
 * conversions and property tracking share the given trackOptions and lifetime, so they are tied to
 * that lifetime.
 */
package com.jetbrains.rdserver.ui.converters.custom

import com.intellij.codeInsight.hint.ImplementationViewComponent
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.setElement
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.RdConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil

class ImplementationViewComponentConverter : RdConverter<ImplementationViewComponent> {
    override fun convert(
        component: ImplementationViewComponent,
        trackOptions: TrackOptions,
        lifetime: Lifetime
    ): BeControl {
        return verticalGrid {
            row {
                verticalGrid {
                    row {
                        // The initial top content, padded by 5 on the sides that withMargin
                        // receives.
                        component.singleEntryPanel
                            .toBeModel(trackOptions, lifetime)
                            .withMargin(5, 5, 5)
                    }
                }
                    .apply {
                        // The combo box is read once and used both for tracking and for the
                        // conversion.
                        val fileChooserComboBox = component.fileChooserComboBox
                        // Replace the content with the file chooser whenever its renderer changes
                        ComponentPropertiesTrackerUtil.trackComponentNamedProperty(
                            fileChooserComboBox,
                            "renderer",
                            trackOptions,
                            lifetime
                        ) {
                            // While the combo box is hidden, the grid keeps whatever content it
                            // already shows.
                            if (fileChooserComboBox.isVisible) {
                                setElement(
                                    horizontalGrid {
                                        // A Fill column lets the combo box take the full row
                                        // width.
                                        column(BeSizingType.Fill) {
                                            fileChooserComboBox.toBeModel(trackOptions, lifetime)
                                        }
                                    }
                                )
                            }
                        }
                    }
            }

            // The Fill row gives the viewing panel the height left after the top row.
            row(BeSizingType.Fill) {
                component.viewingPanel.toBeModel(trackOptions, lifetime)
            }
        }
    }
}
