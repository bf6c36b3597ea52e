// Stand-in for the protocol library's IDE integration: the account service's answers, read from the JSON the client sends them as.
package com.jetbrains.rd.platform.codeWithMe.jba

import com.intellij.ui.JBAccountInfoService.AccessTokenResult
import com.intellij.ui.JBAccountInfoService.AgreementAcceptanceResult
import com.intellij.ui.JBAccountInfoService.JBAData
import com.intellij.ui.JBAccountInfoService.JBALicense
import com.intellij.ui.JBAccountInfoService.JbaServiceConfiguration
import com.intellij.ui.JBAccountInfoService.LicenseListResult
import com.intellij.ui.JBAccountInfoService.LoginMode
import com.intellij.ui.JBAccountInfoService.LoginResult
import com.jetbrains.rd.ide.model.JbaAccessTokenResultModel
import com.jetbrains.rd.ide.model.JbaAgreementAcceptanceResultModel
import com.jetbrains.rd.ide.model.JbaLicenseListResultModel
import com.jetbrains.rd.ide.model.JbaLoginResultModel
import com.jetbrains.rd.ide.model.JbaServiceConfigurationModel
import com.jetbrains.rd.ide.model.JbaUserModel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// The JSON of each answer: an object whose fields are named as the fields of the service's records; a failure has
// "errorMessage", a declined licence request "message".

private fun parse(json: String): JsonObject = runCatching { Json.parseToJsonElement(json).jsonObject }.getOrElse { JsonObject(emptyMap()) }

private fun JsonObject.string(name: String): String? = this[name]?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }

private fun JsonObject.user(): JBAData = JBAData(string("id"), string("loginName"), string("email"), string("presentableName"))

private fun JsonObject.error(): String = string("errorMessage") ?: "Malformed answer: $this"

fun LoginMode.toModel(): String = name

fun JbaUserModel.fromModel(): JBAData = parse(json).user()

fun JbaServiceConfigurationModel.fromModel(): JbaServiceConfiguration = JbaServiceConfiguration(parse(json).string("accountUrl"))

fun JbaLoginResultModel.fromModel(): LoginResult = parse(json).let { answer ->
  (answer["jbaUser"] as? JsonObject)?.let { LoginResult.LoginSuccessful(it.user()) } ?: LoginResult.LoginFailed(answer.error())
}

fun JbaLicenseListResultModel.fromModel(): LicenseListResult = parse(json).let { answer ->
  val licenses = answer["licenses"]?.let { runCatching { it.jsonArray }.getOrNull() }
  when {
    licenses != null -> LicenseListResult.LicenseList(licenses.mapNotNull { (it as? JsonObject)?.let { l -> JBALicense(l.string("licenseId"), l.string("productCode")) } })
    answer.string("message") != null -> LicenseListResult.RequestDeclined(answer.string("message"))
    else -> LicenseListResult.RequestFailed(answer.error())
  }
}

fun JbaAgreementAcceptanceResultModel.fromModel(): AgreementAcceptanceResult = parse(json).let { answer ->
  if (answer.string("errorMessage") == null && answer.string("accepted") == "true") AgreementAcceptanceResult.AgreementAccepted()
  else AgreementAcceptanceResult.AgreementAcceptanceFailed(answer.error())
}

fun JbaAccessTokenResultModel.fromModel(): AccessTokenResult = parse(json).let { answer ->
  answer.string("token")?.let { AccessTokenResult.AccessToken(it) } ?: AccessTokenResult.AccessTokenFailed(answer.error())
}
