/*
 * Exposes a singleton serializer that delegates everything to the rd-backed adapter, using
 * TextAttributesKeyModel's companion as the abstract declaration.
 */
package com.jetbrains.rdserver.daemon

import com.jetbrains.ide.model.highlighterRegistration.TextAttributesKeyModel

import kotlinx.serialization.KSerializer

internal object TextAttributesKeyModelSerializer : KSerializer<TextAttributesKeyModel> by TextAttributesKeyModelRdSerializer(TextAttributesKeyModel)
