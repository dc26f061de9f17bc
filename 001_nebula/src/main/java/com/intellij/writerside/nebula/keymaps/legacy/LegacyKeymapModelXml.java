/*
 * Jackson XML binding types for legacy keymap files. A Keymap root has an id attribute and
 * unwrapped Action elements. Each Action has id, title and menupath attributes, a Description
 * child, and unwrapped Shortcut children whose text holds the keys and whose layout attribute
 * names a layout. Layout is not read from XML: it gathers actions under a name, accumulates
 * product ids into a token filter and derives its platform from the name. The model link on Action
 * and belongsTo on Shortcut are not mapped from XML and are set by other code.
 */
package com.intellij.writerside.nebula.keymaps.legacy;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.writerside.nebula.keymaps.IAction;
import com.intellij.writerside.nebula.keymaps.IKeymapModel;
import com.intellij.writerside.nebula.keymaps.ILayout;
import com.intellij.writerside.nebula.keymaps.IShortcut;
import com.jetbrains.webhelp.shortcuttery.shortcuts.Key;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nebula.core.project.caches.ItemInfoImpl;
import nebula.util.TokenFilter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class LegacyKeymapModelXml {
  static final String ROOT_TAG_KEYMAP = "Keymap";

  @JacksonXmlRootElement(localName = ROOT_TAG_KEYMAP)
  static class Keymap {

    @JacksonXmlProperty(isAttribute = true, localName = "id")
    private String id;

    @JacksonXmlProperty(localName = Action.ACTION)
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<Action> actions;

    public String getId() {
      return id;
    }

    public void setId(String id) {
      this.id = id;
    }

    public List<IAction> getActions() {
      // Returns an empty list when no Action elements were parsed. Otherwise it returns a
      // read-only view over the parsed list, so changes made through getActionsImpl show through.
      return actions == null ? Collections.emptyList() : Collections.unmodifiableList(getActionsImpl());
    }

    List<Action> getActionsImpl() {
      return actions;
    }

    //
    // specific to nebula
    //

    @Nullable
    public Action getActionById(@Nullable String id) {
      if (id == null) {
        return null;
      }
      // Scans the parsed list in order and returns the first matching id, so when ids repeat,
      // later actions are never returned.
      for (Action action : actions) {
        if (id.equals(action.getId())) {
          return action;
        }
      }
      return null;
    }

  }

  @JacksonXmlRootElement(localName = "Shortcut")
  static class Shortcut implements IShortcut {

    /**
     * Excluded from XML binding and set by other code; it is public and can be reassigned at any
     * time.
     */
    @JsonIgnore
    public String belongsTo; // this value is mutable;

    @JacksonXmlProperty(isAttribute = true, localName = "layout")
    private String layout;

    @JacksonXmlText
    private String keys;

    public String getBelongsTo() {
      return belongsTo;
    }

    @NotNull
    @Override
    public String getLayout() {
      // A Shortcut without a layout attribute reports "", and a lookup for layout "" in
      // getShortcutsForLayout would match it.
      return layout == null ? "" : layout;
    }

    @NotNull
    @Override
    public String getKeys() {
      return keys;
    }

    @Override
    public boolean equalsTo(@NotNull String that) {
      // Both sides go through normalizeModifiers before comparison, so spellings that normalize
      // the same count as equal.
      return IShortcut.normalizeModifiers(that).equals(IShortcut.normalizeModifiers(keys));
    }

  }

  @JacksonXmlRootElement(localName = Action.ACTION)
  static class Action extends ItemInfoImpl implements IAction {

    /**
     * Not mapped from XML. The one-argument constructor sets it, or the model sets it after parsing.
     */
    private IKeymapModel model; // model might change thus it is mutable
    /**
     * Used as the element name both for the Action root and for the unwrapped action entries
     * inside Keymap.
     */
    public static final String ACTION = "Action";

    @JacksonXmlProperty(isAttribute = true, localName = "menupath")
    private String menupath;

    @JacksonXmlProperty(isAttribute = true, localName = "id")
    private String id;

    @JacksonXmlProperty(isAttribute = true, localName = "title")
    private String title;

    @JacksonXmlProperty(localName = "Shortcut")
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<Shortcut> shortcuts;

    @JacksonXmlProperty(localName = "Description")
    private String description;

    /**
     * Both constructors start shortcuts as an empty list, so an Action with no Shortcut children
     * can still be filtered.
     */
    Action(IKeymapModel model) {
      this.model = model;
      this.shortcuts = new ArrayList<>();
    }

    Action() {
      // This no-argument constructor leaves model null until setModel is called.
      this.shortcuts = new ArrayList<>();
    }

    @NotNull
    @Override
    public String getId() {
      return id;
    }

    @NotNull
    @Override
    public List<IShortcut> getShortcuts() {
      return Collections.unmodifiableList(getShortcutsImpl());
    }

    @NotNull
    List<Shortcut> getShortcutsImpl() {
      // Guards against a null list, which getShortcuts relies on before wrapping the result
      // read-only.
      return shortcuts == null ? Collections.emptyList() : shortcuts;
    }

    @NotNull
    @Override
    public String getDescription() {
      // "?" stands in when the Description element is missing.
      return description == null ? "?" : description;
    }

    @NotNull
    @Override
    public IKeymapModel getModel() {
      return model;
    }

    void setModel(@NotNull IKeymapModel model) {
      this.model = model;
    }

    //
    // specific to Nebula
    //

    @NotNull
    @Override
    public List<IShortcut> getShortcutsForLayout(@NotNull String layout) {
      // Matches the layout string exactly against each shortcut's layout, treating a missing
      // layout attribute as "".
      return ContainerUtil.filter(shortcuts, s -> layout.equals(s.getLayout()));
    }

    @Override
    public boolean hasShortcutsForLayout(@NotNull String layout) {
      return ContainerUtil.exists(shortcuts, s -> layout.equals(s.getLayout()));
    }

  }

  static class Layout implements ILayout {

    private String name;
    private final List<IAction> actions;
    private TokenFilter availableInProducts;

    Layout(String name) {
      this.name = name;
      this.actions = new ArrayList<>();
      // Starts with an empty filter, and each registerAvailableInProduct call widens it.
      this.availableInProducts = TokenFilter.EMPTY_FILTER;
    }

    void addAction(@NotNull LegacyKeymapModelXml.Action action) {
      this.actions.add(action);
    }

    void registerAvailableInProduct(@NotNull String keymapId) {
      // Calls accumulate: each keymap id is added to the filter through extend, and none is
      // removed.
      this.availableInProducts = availableInProducts.extend(TokenFilter.from(keymapId));
    }

    //
    // specific to Nebula
    //

    @Override
    @NotNull
    public TokenFilter getAvailableInProducts() {
      return this.availableInProducts;
    }

    @NotNull
    @Override
    public String getName() {
      return name;
    }

    @NotNull
    @Override
    public Key.Platform getPlatform() {
      // Only names beginning with "secondary_" count as Mac: "secondary_x" gives MAC, while
      // "primary_x11" or any other name gives PC.
      return getName().startsWith("secondary_") ? Key.Platform.MAC : Key.Platform.PC;
    }

    public void setName(String name) {
      this.name = name;
    }

    @NotNull
    @Override
    public List<IAction> getActions() {
      // Returns the live list rather than a copy, so callers see later addAction calls and can
      // modify it.
      return actions;
    }

  }
}
