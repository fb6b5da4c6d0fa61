package unnamed

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement

/**
 * Serializer of one AlarmConfig2.inputsConfig element. No code builds or reads those elements, so
 * each is kept as the JSON value it came as.
 */
object InputConfigs : KSerializer<JsonElement> by JsonElement.serializer()
