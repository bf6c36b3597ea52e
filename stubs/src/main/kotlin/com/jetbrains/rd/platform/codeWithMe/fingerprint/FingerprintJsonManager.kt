// Stand-in for the protocol library's IDE integration: the fingerprints that tell this host's projects apart, kept in a JSON file.
package com.jetbrains.rd.platform.codeWithMe.fingerprint

import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

data class ProjectFingerprint(val fingerprint: String)

/** The file is a JSON array of objects, each with its "fingerprint". */
class FingerprintJsonManager {
  val projectFingerprintFilePath: Path = Path.of(System.getProperty("java.io.tmpdir"), "rd-fingerprints", "project-fingerprints.json")

  /** The fingerprints in [file]; when it has none and [createIfMissing], a new one is made and written there. */
  fun getFingerprints(file: Path, createIfMissing: Boolean): List<ProjectFingerprint> {
    val stored = if (!Files.isRegularFile(file)) emptyList() else runCatching {
      Json.parseToJsonElement(Files.readString(file)).jsonArray.mapNotNull { entry ->
        entry.jsonObject["fingerprint"]?.jsonPrimitive?.contentOrNull?.let(::ProjectFingerprint)
      }
    }.getOrDefault(emptyList())
    if (stored.isNotEmpty() || !createIfMissing) return stored
    val created = listOf(ProjectFingerprint(UUID.randomUUID().toString()))
    Files.createDirectories(file.parent)
    Files.writeString(file, JsonArray(created.map { JsonObject(mapOf("fingerprint" to JsonPrimitive(it.fingerprint))) }).toString())
    return created
  }
}
