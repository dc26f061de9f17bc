package nebula.core.project.keymaps.serialization

import nebula.util.SdsUtil

/**
 * JSON mapper for action ids mapped to their keystrokes.
 *
 * @property idsToActions map from action id to its keystrokes per platform.
 */
data class JsonTopicKeymap(private val idsToActions: MutableMap<String, JsonTopicAction>) {
    /** @throws IllegalStateException if serialization fails */
    @Throws(IllegalStateException::class)
    fun toJson(): String =
        try {
            // Raw CR and LF in JSON only come from formatting, since string values escape them, so
            // removing them puts the output on one line.
            SdsUtil.storeObject(idsToActions, SdsUtil.DataType.JSON).replace(Regex("[\n\r]"), "")
        } catch (e: Throwable) {
            throw IllegalStateException("Can't serialize $this", e)
        }
}
