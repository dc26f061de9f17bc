package nebula.core.project.keymaps.serialization

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * JSON mapper for a list of keystrokes with OS-specific key sequences.
 *
 * @property keystrokes MutableList<KeysWrapper> List of shortcuts
 */
data class Keystrokes(
    @get:JsonProperty
    @get:JsonInclude(JsonInclude.Include.NON_NULL)
    val keystrokes: MutableList<KeysWrapper>?,
    @get:JsonProperty
    val platform: String
)
