/*
 * Holds one keymap for JSON output as a list of id and name values plus a default id. Setting the
 * values makes the first value's id the default.
 */
package nebula.core.compiler.assets;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.writerside.nebula.keymaps.ILayout;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JsonKeymap {
  @SerializedName("default")
  @Expose
  private String _default;
  @SerializedName("values")
  @Expose
  private List<Value> values = null;

  public JsonKeymap() {
  }

  public JsonKeymap(List<Value> values) {
    this.values = values;
  }

  public String getDefault() {
    return _default;
  }

  public List<Value> getValues() {
    return values;
  }

  public void setValues(List<Value> values) {
    this.values = values;
    // An empty list leaves the earlier default as it was. Otherwise [a, b] makes a the default.
    if(!values.isEmpty()) {
      _default = values.get(0).getId();
    }
  }

  public void setLayoutInfos(@NotNull List<ILayout.LayoutInfo> layouts) {
    setValues(ContainerUtil.map(layouts, next -> new Value(next.getId(), next.getName())));
  }
}
