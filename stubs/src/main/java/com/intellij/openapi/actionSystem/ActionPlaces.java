// Stand-in for the IDE platform: names of the places actions are shown in.
package com.intellij.openapi.actionSystem;

public final class ActionPlaces {
  public static final String POPUP = "popup";
  public static final String KEYBOARD_SHORTCUT = "keyboard shortcut";

  /** The place of a popup shown from the given place ("popup@place"); a popup place stays as it is. */
  public static String getPopupPlace(String place) {
    if (place == null) return POPUP;
    return place.startsWith(POPUP) ? place : POPUP + "@" + place;
  }
}
