package nebula.core.compiler.assets;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One keymap entry of config.json: its id and display name.
 */
public class Value {
  @SerializedName("id")
  @Expose
  private final String id;
  @SerializedName("name")
  @Expose
  private final String name;

  public Value(String id, String name) {
    this.id = id;
    this.name = name;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }
}
