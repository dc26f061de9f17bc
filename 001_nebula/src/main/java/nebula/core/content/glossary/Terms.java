package nebula.core.content.glossary;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * XML tag element container class for <strong>&lt;terms&gt;</strong> stanza in glossary file.
 * See {@link GlossaryModelOwner} for file structure.
 */
public class Terms extends ModelTagElement {

	@NonNls
	public static final String TERMS = "terms";

	/**
	 * Create <strong>Terms</strong> instance.
	 *
	 * @param rootOwner   the {@link ModelRootOwner} instance
	 * @param parent      the parent {@link ModelTagElement}
	 * @param product     the product, <em>null</em> if none
	 * @param xml         the {@link XmlTag} instance
	 */
	public Terms(@NotNull final ModelRootOwner rootOwner, @Nullable final ModelTagElement parent,
				 @Nullable final String product, @NotNull final XmlTag xml) {
		super(rootOwner, parent, product, xml);
	}

	/**
	 * Get the terms definition
	 *
	 * @param term the term to get the definition for
	 * @return the term definition, <em>null</em> if not found
	 */
	@Nullable
	public String getTermDefinition(@NotNull final String term) {
		// Scans direct children in list order and skips anything that is not a Term. Matching is
		// case-sensitive, and with duplicate names the first one wins. Returns null when nothing
		// matches.
		return getChildElementsAsList().stream()
				.filter(tag -> tag instanceof Term && term.equals(((Term) tag).getTermName()))
				.map(child -> ((Term) child).getDefinition())
				.findFirst().orElse(null);
	}

	@Override
	public void accept(final ModelVisitor visitor) {
		// Visitors reach the glossary root through visitTerms.
		visitor.visitTerms(this);
	}

}
