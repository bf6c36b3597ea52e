// Stand-in for the IDE platform: what kind of answer each option of a message box is.
package com.intellij.openapi.ui;

public enum ExitActionType { OK, CANCEL, YES, NO, UNDEFINED }
