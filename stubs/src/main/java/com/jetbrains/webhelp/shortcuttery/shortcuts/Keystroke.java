// Stand-in for the docs tool's shortcut library (com.jetbrains.webhelp.shortcuttery.shortcuts): one keystroke's keys.
package com.jetbrains.webhelp.shortcuttery.shortcuts;

import java.util.List;

public final class Keystroke {
  private final List<Key> keys;

  public Keystroke(List<Key> keys) { this.keys = List.copyOf(keys); }

  public List<Key> getKeys() { return keys; }

  @Override public String toString() { return String.join("+", keys.stream().map(Key::getId).toList()); }
}
