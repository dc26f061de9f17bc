package nebula.core.content.ignore;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * XML tag element container class for <strong>&lt;item&gt;</strong> stanza in ignore-capitalization-list.xml file.
 */
public class Item extends ModelTagElement {

	/**
	 * Create <strong>Item</strong>.
	 * @param rootOwner the {@link ModelRootOwner} instance
	 * @param parent the parent {@link ModelTagElement}
	 * @param product the product, <em>null</em> if none
	 * @param xml the {@link XmlTag} instance
	 */
	public Item(@NotNull final ModelRootOwner rootOwner, @Nullable final ModelTagElement parent,
				@Nullable final String product, @NotNull final XmlTag xml) {
		// IgnoreForMode reads the text of every child of a list, whether or not it is an Item, so
		// this class adds nothing to those values.
		super(rootOwner, parent, product, xml);
	}

	@Override
	public void accept(final ModelVisitor visitor) {
		// Visitors reach list entries through visitIgnoreItem.
		visitor.visitIgnoreItem(this);
	}

}
