/*
 * Kafka deserializer that decodes message bytes as UTF-8 and passes the text to TenantId.parse.
 * configure and close are empty because the class keeps no state.
 */
package de.braretix.people.model

import com.google.common.base.Charsets
import org.apache.kafka.common.serialization.Deserializer
import java.io.IOException

internal class TenantIdDeserializer : Deserializer<TenantId> {
    override fun deserialize(topic: String, data: ByteArray): TenantId {
        return try {
            TenantId.parse(String(data, Charsets.UTF_8))
        } catch (e: IOException) {
            throw IllegalArgumentException("Failed to deserialize data to TenantId", e)
        }
    }

    override fun configure(configs: Map<String, *>?, isKey: Boolean) {
    }

    override fun close() {
    }
}
