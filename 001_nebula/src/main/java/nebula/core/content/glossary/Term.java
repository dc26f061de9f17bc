package nebula.core.content.glossary;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.util.Utils;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * XML tag element container class for <strong>&lt;term&gt;</strong> stanza in glossary file.
 * See {@link GlossaryModelOwner} for file structure.
 */
public class Term extends ModelTagElement {

	@NonNls
	public static final String TERM = "term";

	/**
	 * Create <strong>Term</strong> instance.
	 *
	 * @param rootOwner   the {@link ModelRootOwner} instance
	 * @param parent      the parent {@link ModelTagElement}
	 * @param product     the product, <em>null</em> if none
	 * @param xml         the {@link XmlTag} instance
	 */
	public Term(@NotNull final ModelRootOwner rootOwner, @Nullable final ModelTagElement parent,
				@Nullable final String product, @NotNull final XmlTag xml) {
		super(rootOwner, parent, product, xml);
	}

	/**
	 * Get the term name
	 *
	 * @return the name value
	 */
	@Nullable
	public String getTermName() {
		// Null when no name property is present. Such a term never matches in
		// Terms.getTermDefinition, since that lookup calls equals on the requested name.
		return getProperty("name");
	}

	/**
	 * Get the terms definition
	 *
	 * @return the term definition
	 */
	@NotNull
	public String getDefinition() {
		String definition = getTextContent();
		// Line breaks become spaces first, then runs matched by DOUBLE_SPACE collapse, then the
		// ends are trimmed. For example, "first line\nsecond" becomes "first line second".
		return Utils.DOUBLE_SPACE.matcher(Utils.LINE_BREAKS.matcher(definition).replaceAll(" ")).replaceAll(" ").strip();
	}

	@Override
	public void accept(final ModelVisitor visitor) {
		// Visitors reach glossary entries through visitTerm.
		visitor.visitTerm(this);
	}

}
