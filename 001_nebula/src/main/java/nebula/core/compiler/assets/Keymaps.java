/*
 * Collects keymaps by key and writes them to JSON through a write-only Gson adapter. The adapter
 * is private, so Gson uses it only after prepareGSON registers it. Each key becomes an object
 * holding the keymap's default id and a values array of id and name objects. Reading throws.
 */
package nebula.core.compiler.assets;

import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class Keymaps {

  /**
   * A HashMap has no insertion order, so keys are written in hash order. Adding an existing key
   * replaces its keymap.
   */
  private final Map<String, JsonKeymap> maps = new HashMap<>();

  public static void prepareGSON(@NotNull GsonBuilder gsonBuilder) {
    gsonBuilder.registerTypeAdapter(Keymaps.class, new KeymapsAdapter());
  }

  public void addMap(@NotNull String key, @NotNull JsonKeymap map) {
    maps.put(key, map);
  }

  private static class KeymapsAdapter extends TypeAdapter<Keymaps>{

    @Override
    public void write(JsonWriter out, Keymaps keymaps) throws IOException {
      out.beginObject();
      for (String key : keymaps.maps.keySet()) {
        JsonKeymap keymap = keymaps.maps.get(key);
        out.name(key);
        out.beginObject();
        out.name("default");
        out.value(keymap.getDefault());
        out.name("values");
        out.beginArray();
        for (Value v : keymap.getValues()) {
          out.beginObject();
          out.name("id");
          out.value(v.getId());
          out.name("name");
          out.value(v.getName());
          out.endObject();
        }
        out.endArray();
        out.endObject();
      }
      out.endObject();
    }

    @Override
    public Keymaps read(JsonReader in) throws IOException {
      throw new UnsupportedOperationException("Read is not expected");
    }
  }
}
