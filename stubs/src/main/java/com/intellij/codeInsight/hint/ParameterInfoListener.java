// Stand-in for the IDE platform: hears that a parameter info hint was updated.
package com.intellij.codeInsight.hint;

import com.intellij.openapi.extensions.ExtensionPointName;

public interface ParameterInfoListener {
  ExtensionPointName<ParameterInfoListener> EP_NAME = new ExtensionPointName<>("com.intellij.codeInsight.parameterInfo.listener", ParameterInfoListener.class);

  void hintUpdated(ParameterInfoControllerBase.Model result);
}
