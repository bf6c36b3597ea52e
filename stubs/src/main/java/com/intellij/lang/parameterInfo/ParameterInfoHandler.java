// Stand-in for the IDE platform: a language's parameter info: presents each candidate signature.
package com.intellij.lang.parameterInfo;

public interface ParameterInfoHandler<ParameterOwner, ParameterType> {
  void updateUI(ParameterType p, ParameterInfoUIContext context);

  /** Takes the element found at the caret as the one the hint is for, or drops the hint when there is none. */
  void processFoundElementForUpdatingParameterInfo(ParameterOwner parameterOwner, UpdateParameterInfoContext context);

  /** Works out the current parameter of the owner. */
  void updateParameterInfo(ParameterOwner parameterOwner, UpdateParameterInfoContext context);
}
