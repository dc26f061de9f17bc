package nebula.core.content.ignore;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * XML tag element container class for <strong>&lt;sentence&gt;</strong> stanza in ignore-capitalization-list.xml file.
 */
public class Sentence extends ModelTagElement {

	/**
	 * Create <strong>Sentence</strong> instance.
	 * @param rootOwner the {@link ModelRootOwner} instance
	 * @param parent the parent {@link ModelTagElement}
	 * @param product the product, <em>null</em> if none
	 * @param xml the {@link XmlTag} instance
	 */
	public Sentence(@NotNull final ModelRootOwner rootOwner, @Nullable final ModelTagElement parent,
					@Nullable final String product, @NotNull final XmlTag xml) {
		// Marks a sentence list. getSentenceList in IgnoreForMode returns its entries after those
		// of every all list.
		super(rootOwner, parent, product, xml);
	}

	@Override
	public void accept(final ModelVisitor visitor) {
		// Each list type has its own visitor method, so a new list type needs a matching
		// ModelVisitor method.
		visitor.visitIgnoreSentence(this);
	}

}
