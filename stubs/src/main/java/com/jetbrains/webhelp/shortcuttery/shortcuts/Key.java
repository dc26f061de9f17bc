// Stand-in for the docs tool's shortcut library (com.jetbrains.webhelp.shortcuttery.shortcuts.Key): a key and its id.
package com.jetbrains.webhelp.shortcuttery.shortcuts;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Key {
  public enum Platform { PC, MAC }

  private static final Set<String> MODIFIERS = Set.of("Ctrl", "Alt", "Shift", "Meta");
  private static final Map<String, String> ALIASES = new HashMap<>();

  static {
    String[] table = {
      "Ctrl control ctrl ctl ⌃", "Alt alt option opt ⌥", "Shift shift ⇧", "Meta meta cmd command win windows ⌘",
      "Enter enter return ↩ ⏎ ↵", "Escape esc escape ⎋", "Delete del delete ⌦", "Insert ins insert",
      "Backspace back_space backspace ⌫", "PageUp pgup page_up", "PageDown pgdn page_down", "Tab tab ⇥",
      "Up up ↑", "Down down ↓", "Left left ←", "Right right →", "[ open_bracket", "] close_bracket",
      "/ slash divide", "\\ back_slash", "- minus subtract", "= equals", "+ plus add", ", comma", ". period",
      "; semicolon", "' quote", "` back_quote", "* multiply asterisk"};
    for (String row : table) {
      String[] names = row.split(" ");
      for (int i = 1; i < names.length; i++) ALIASES.put(names[i], names[0]);
    }
  }

  private final String id;

  private Key(String id) { this.id = id; }

  /** The key named in a shortcut string ("control", "ctrl", "⌘", "ENTER", "k", "F12"...). */
  public static Key fromName(String name) {
    String alias = ALIASES.get(name.toLowerCase(Locale.ROOT));
    if (alias != null) return new Key(alias);
    if (name.length() == 1) return new Key(name.toUpperCase(Locale.ROOT));
    StringBuilder id = new StringBuilder();
    for (String part : name.toLowerCase(Locale.ROOT).split("_")) {
      if (!part.isEmpty()) id.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
    }
    return new Key(id.toString());
  }

  public String getId() { return id; }

  public boolean isModifier() { return MODIFIERS.contains(id); }

  @Override public boolean equals(Object o) { return o instanceof Key k && k.id.equals(id); }
  @Override public int hashCode() { return id.hashCode(); }
  @Override public String toString() { return id; }
}
