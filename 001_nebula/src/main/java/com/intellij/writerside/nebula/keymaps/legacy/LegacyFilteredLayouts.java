/*
 * Builds, for one product, a map from platform id to an ordered list of keymap layout
 * descriptions, and caches it in the solution's data cache. Candidate layout ids are collected in
 * up to three stages. The first stage takes each platform's keymap references. The second uses
 * platform prefixes, and the third uses the keymap model's own layouts; each of these runs only
 * while some platform still has no candidates. Candidates whose id the keymap model does not know
 * are dropped. Each survivor is turned into a LayoutInfo whose display name comes from a prefix
 * name, or else from its id with the platform prefix cut off.
 */
package com.intellij.writerside.nebula.keymaps.legacy;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.writerside.nebula.keymaps.IKeymapModel;
import com.intellij.writerside.nebula.keymaps.ILayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import nebula.core.config.platforms.Platform;
import nebula.core.config.platforms.Platforms;
import nebula.core.config.product.ProductProfile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LegacyFilteredLayouts {

  /**
   * Returns an empty map, without caching it, when the product has no help module, no platform
   * root for its id, or no keymap model.
   */
  public static Map<String, List<ILayout.LayoutInfo>> getFilteredLayouts(@NotNull ProductProfile product) {
    var productId = product.getId();
    var helpModule = product.getHelpModule();
    if (helpModule == null) {
      return Collections.emptyMap();
    }
    var platformsRoot = helpModule.getPlatforms().getRoot(productId);
    if (platformsRoot == null) {
      return Collections.emptyMap();
    }
    var solution = product.getHelpSolution();
    var keymapModel = solution.getCacheStorage().keymap.<IKeymapModel>getOrLoadItem(product);
    if (keymapModel == null) {
      return Collections.emptyMap();
    }
    // The product id is appended straight onto the key string, so each product gets its own cache
    // entry.
    var cacheKey = solution.getDataCache().<Map<String, List<ILayout.LayoutInfo>>>getUniqueKey("stardust.product.profile.filtered.layouts" + productId);
    return solution.getDataCache().putData(() -> computeFilteredLayouts(keymapModel, platformsRoot), cacheKey);
  }

  private static Map<String, List<ILayout.LayoutInfo>> computeFilteredLayouts(@NotNull IKeymapModel keymap, @NotNull Platforms root) {
    List<Platform> platforms = root.getPlatformsList();
    List<String> platformNames = new ArrayList<>();
    Map<String, List<Pair<String, String>>> layoutsByPlatform = new HashMap<>();
    // Each platform id gets an empty list, and its order is kept in platformNames. A repeated id
    // would replace the earlier list with a fresh one and appear twice in platformNames.
    platforms.stream().map(Platform::getId).forEach(platform -> {
      layoutsByPlatform.put(platform, new ArrayList<>());
      platformNames.add(platform);
    });
    // we want to use ordered keymaps of `UseKeymaps` if case we have them
    platforms
      .forEach(
        platform -> platform.getKeymaps().stream()
          .flatMap(useKeymap -> useKeymap.getKeymaps().stream())
          .map(layoutId -> Pair.<String, String>create(layoutId, null))
          .forEach(layoutsByPlatform.get(platform.getId())::add)
      );
    // not all keymaps might refer layouts in `UseKeymaps`, so try to use prefixes from `Platform`
    if (ContainerUtil.exists(layoutsByPlatform.values(), List::isEmpty)) {
      // e.g. prefixes in `Platform[primary]`
      // <Prefix default="true" name="" id="pc"/>
      // <Prefix default="false" name="seq_" id="seq_"/>
      platforms
        .forEach(
          platform -> platform.getPrefixes()
            .forEach(prefix -> {
              // Once any list is empty, this loop runs over every platform, so platforms that
              // already had keymap references also gain prefix entries. A default prefix is
              // inserted at index 0: with pc (default) and seq_, the result is [pc, seq_]. A later
              // default would be placed ahead of an earlier one.
              if (prefix.getDefault()) {
                layoutsByPlatform.get(platform.getId()).add(0, Pair.create(prefix.getId(), prefix.getPrefixName()));
              }
              else {
                // Non-default prefixes are appended and carry their prefix name as the explicit
                // display name.
                layoutsByPlatform.get(platform.getId()).add(Pair.create(prefix.getId(), prefix.getPrefixName()));
              }
            })
        );
    }
    // still some platforms without layouts, so use the layouts registered in the keymap model
    var availableLayouts = keymap.getLayouts();
    // Each model layout goes to the first platform, in platform order, whose id its name starts
    // with. Any layout that matches no platform is added to every platform. With platforms primary
    // and secondary, "primary_x11" joins only primary, while "default" joins both. Like the prefix
    // stage, this adds to non-empty lists too.
    if (ContainerUtil.exists(layoutsByPlatform.values(), List::isEmpty)) {
      availableLayouts.values()
        .forEach(layout -> platformNames.stream().filter(platform -> layout.getName().startsWith(platform)).findFirst()
          .ifPresentOrElse(
            targetPlatform -> layoutsByPlatform.get(targetPlatform).add(Pair.create(layout.getName(), null)),
            () -> layoutsByPlatform.values().forEach(v -> v.add(Pair.create(layout.getName(), null)))));
    }
    // mapNotNull drops any candidate whose id has no layout in the keymap model. Duplicate ids
    // within one list are not removed, so a layout named both by a keymap reference and by a
    // prefix appears twice.
    return layoutsByPlatform.entrySet().stream()
      .collect(Collectors.toMap(
        Map.Entry::getKey,
        entry -> ContainerUtil.mapNotNull(
          entry.getValue(),
          idAndName -> {
            var layoutId = idAndName.getFirst();
            @Nullable var layout = availableLayouts.get(layoutId);
            if (layout == null) {
              return null;
            }
            // The second element of the pair is the prefix name, or null for ids taken from keymap
            // references or from model layouts.
            return createLayoutInfo(layout, idAndName.second, platformNames);
          }
        )
      ));
  }

  @NotNull
  static ILayout.LayoutInfo createLayoutInfo(@NotNull ILayout layout,
                                             @Nullable String explicitName,
                                             @NotNull List<String> platformNames) {
    var layoutId = layout.getName();
    // name is known, e.g. "Windows" (from `Prefix[name]`)
    // or it is not and we should cut prefix from id: "primary_x11" -> "x11"
    var idNamePattern = Pattern.compile("(?:" + String.join("|", platformNames) + ")_");
    // A null or blank explicit name, such as an empty prefix name, falls back to the stripped id.
    var name = StringUtil.isEmptyOrSpaces(explicitName) ? idNamePattern.matcher(layoutId).replaceFirst("") : explicitName;
    return new ILayout.LayoutInfo(layoutId, name, layout.getPlatform());
  }
}
