package nebula.core.content.categories;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * XML tag element container class for <strong>&lt;Categories&gt;</strong> stanza in c.list file.
 * See {@link CategoriesModelOwner} for file structure.
 */
public class Categories extends ModelTagElement {

	/**
	 * Create <strong>Categories</strong> instance.
	 * @param rootOwner the {@link ModelRootOwner} instance
	 * @param parent the parent {@link ModelTagElement}
	 * @param product the product, <em>null</em> if none
	 * @param xml the {@link XmlTag} instance
	 */
	public Categories(@NotNull final ModelRootOwner rootOwner, @Nullable final ModelTagElement parent,
					  @Nullable final String product, @NotNull final XmlTag xml) {
		// All state lives in the base class. This type exists so the categories tag maps to its
		// own class and its own visitor method.
		super(rootOwner, parent, product, xml);
	}

	@Override
	public void accept(final ModelVisitor visitor) {
		// Visitors reach Categories through visitCategories, which lets them handle this element
		// apart from other tag elements.
		visitor.visitCategories(this);
	}

}
