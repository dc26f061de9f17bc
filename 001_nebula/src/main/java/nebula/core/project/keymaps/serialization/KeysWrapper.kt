/*
 * Wraps one shortcut's key sequence so JSON writes it under "keys".
 */
package nebula.core.project.keymaps.serialization

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Keystrokes holds a list of these, one per shortcut.
 */
data class KeysWrapper(@JsonProperty val keys: MutableList<String>)
