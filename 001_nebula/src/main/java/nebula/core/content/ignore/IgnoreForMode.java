package nebula.core.content.ignore;

import com.intellij.psi.xml.XmlTag;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import nebula.core.model.ModelBaseElement;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * XML tag element container class for <strong>&lt;ignore-for-mode&gt;</strong> stanza in ignore-capitalization-list.xml file.
 */
public class IgnoreForMode extends ModelTagElement {

	/**
	 * Create <strong>IgnoreForMode</strong> instance.
	 * @param rootOwner the {@link ModelRootOwner} instance
	 * @param parent the parent {@link ModelTagElement}
	 * @param product the product, <em>null</em> if none
	 * @param xml the {@link XmlTag} instance
	 */
	public IgnoreForMode(@NotNull final ModelRootOwner rootOwner, @Nullable final ModelTagElement parent,
						 @Nullable final String product, @NotNull final XmlTag xml) {
		super(rootOwner, parent, product, xml);
	}

	/**
	 * Get a list from the ignore capitalization list
	 *
	 * @param elementClass the class of the list element to get the values for
	 * @return the text values of the entries in the <em>all</em> lists and in the lists of the given class
	 */
	protected <T, R extends ModelTagElement> List<String> getList(@NotNull final Class<R> elementClass) {
		// All lists come first, then the lists of the requested class. Each list contributes the
		// text content of its child elements, and duplicates are kept. The result is unmodifiable,
		// so callers must copy it before editing. For example, an all list holding A and a
		// sentence list holding B give [A, B] from getSentenceList.
		return Stream.concat(getChildren(All.class).stream(), getChildren(elementClass).stream())
				.flatMap(c -> c.getChildElementsAsList().stream())
				.map(ModelBaseElement::getTextContent)
				.collect(Collectors.toUnmodifiableList());
	}

	/**
	 * Get the sentence list values
	 *
	 * @return list of all sentence list values
	 */
	@NotNull
	public List<String> getSentenceList() {
		return getList(Sentence.class);
	}

	/**
	 * Get the title list values
	 *
	 * @return list of all title list values
	 */
	@NotNull
	public List<String> getTitleList() {
		return getList(Title.class);
	}

	/**
	 * Get the upper list values
	 *
	 * @return list of all upper list values
	 */
	@NotNull
	public List<String> getUpperList() {
		return getList(Upper.class);
	}

	/**
	 * Get the lower list values
	 *
	 * @return list of all lower list values
	 */
	@NotNull
	public List<String> getLowerList() {
		return getList(Lower.class);
	}

	@Override
	public void accept(final ModelVisitor visitor) {
		// Visitors reach this element through visitIgnoreForMode.
		visitor.visitIgnoreForMode(this);
	}

}
