package nebula.core.content.article.titles

import java.util.function.Consumer

/**
 * Writes properties of an article back into its source file.
 */
interface ArticleProperties {
    fun findPropertyManipulator(name: String): PropertyManipulator

    /**
     * The property as set for one product instance only.
     */
    fun findInstanceSpecificPropertyManipulator(name: String, productId: String): PropertyManipulator
}

/**
 * Sets one property in the source; null removes it.
 */
fun interface PropertyManipulator {
    fun set(value: String?)

    fun asStringConsumer(): Consumer<String?> = Consumer { set(it) }
}
