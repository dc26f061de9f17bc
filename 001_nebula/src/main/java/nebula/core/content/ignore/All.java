package nebula.core.content.ignore;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * XML tag element container class for <strong>&lt;all&gt;</strong> stanza in ignore-capitalization-list.xml file.
 */
public class All extends ModelTagElement {

	/**
	 * Create <strong>All</strong> instance.
	 * @param rootOwner the {@link ModelRootOwner} instance
	 * @param parent the parent {@link ModelTagElement}
	 * @param product the product, <em>null</em> if none
	 * @param xml the {@link XmlTag} instance
	 */
	public All(@NotNull final ModelRootOwner rootOwner, @Nullable final ModelTagElement parent,
			   @Nullable final String product, @NotNull final XmlTag xml) {
		// Entries under an all tag are merged into every list that IgnoreForMode returns, ahead of
		// the mode-specific entries.
		super(rootOwner, parent, product, xml);
	}

	@Override
	public void accept(final ModelVisitor visitor) {
		// Visitors reach this element through visitIgnoreAll.
		visitor.visitIgnoreAll(this);
	}

}
