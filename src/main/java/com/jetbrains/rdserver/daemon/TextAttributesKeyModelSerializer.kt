package com.jetbrains.rdserver.daemon

import com.jetbrains.ide.model.highlighterRegistration.TextAttributesKeyModel

import kotlinx.serialization.KSerializer

/**
 * kotlinx serializer that delegates to the RD codec for TextAttributesKeyModel.
 */
private object TextAttributesKeyModelSerializer : KSerializer<TextAttributesKeyModel> by TextAttributesKeyModelRdSerializer(TextAttributesKeyModel)
