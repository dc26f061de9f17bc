/*
 * Descriptor instance entry that points at a product's tree file through its src property. It
 * creates a ProductProfileModelOwner for that file on the first getProductProfile call and keeps
 * it for later calls.
 */
package nebula.core.config.descriptor;

import com.intellij.psi.xml.XmlTag;

import nebula.core.config.product.ProductProfileModelOwner;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Product extends ModelTagElement {

  private ProductProfileModelOwner productProfileModelOwner;

  public Product(
    @NotNull ModelRootOwner owner,
    @Nullable ModelTagElement parent,
    @Nullable String product,
    @NotNull XmlTag baseElement
  ) {
    super(owner, parent, product, baseElement);
  }

  public @Nullable String getSrc() {
    return getProperty("src");
  }

  /**
   * The owner is built once per Product, from the containing module and the src value at that
   * moment; a later src change does not rebuild it. ofClass only fixes the return type T, to which
   * the stored owner is cast.
   */
  public <T extends ProductProfileModelOwner> @Nullable T getProductProfile(Class<T> ofClass) {
    if (productProfileModelOwner == null) {
      productProfileModelOwner = new ProductProfileModelOwner(getContainingModule(), getSrc());
    }

    return (T) productProfileModelOwner;
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitProduct(this);
  }
}
