package nebula.core.project.keymaps.serialization

import com.fasterxml.jackson.annotation.JsonValue

/**
 * JSON mapping for keymapped actions per context, named with core names, as for menu and actions on GUI.
 */
data class JsonTopicAction(@JsonValue val keystrokes: MutableMap<String, Keystrokes>)
