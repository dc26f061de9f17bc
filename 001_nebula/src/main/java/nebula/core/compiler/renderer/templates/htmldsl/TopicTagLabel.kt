/*
 * Labels a tag with its user data stored under the current product's service key; when the tag has
 * a real id or a topic property, the label is prefixed with its TocElement topic and a pipe.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import nebula.core.config.product.ProductProfile
import nebula.core.config.product.TocElement
import nebula.core.model.ModelTagElement

class TopicTagLabel(private val currentProduct: ProductProfile): (ModelTagElement) -> CharSequence{
    override fun invoke(tag: ModelTagElement): CharSequence =
        (if(!tag.isWithRealId && ! tag.hasProperty("topic")){""} else (tag as TocElement).topic + "|") + tag.getUserData(currentProduct.getServiceKey<Any>())
}
