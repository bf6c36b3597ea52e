// Stand-in for the protocol library's IDE integration: file editor values to their protocol form.
package com.jetbrains.rd.ide.fileEditors

import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.jetbrains.rd.ide.model.FileEditorPolicyModel

fun FileEditorPolicy.toModel(): FileEditorPolicyModel = FileEditorPolicyModel.valueOf(name)
