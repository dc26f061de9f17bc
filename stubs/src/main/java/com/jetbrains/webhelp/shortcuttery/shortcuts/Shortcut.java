// Stand-in for the docs tool's shortcut library (com.jetbrains.webhelp.shortcuttery.shortcuts.Shortcut): a key string parser.
package com.jetbrains.webhelp.shortcuttery.shortcuts;

import java.util.ArrayList;
import java.util.List;

public final class Shortcut {
  private final List<Keystroke> keystrokes;
  private final Key.Platform platform;

  private Shortcut(List<Keystroke> keystrokes, Key.Platform platform) {
    this.keystrokes = keystrokes;
    this.platform = platform;
  }

  /**
   * Strokes are split at commas that follow a key; within one, keys are split at spaces, '+' ("Ctrl++" names the plus key)
   * and after the Mac modifier signs ("⌘⇧K").
   * A key after a non-modifier key, or a modifier already in the stroke, starts the next stroke.
   */
  public static Shortcut fromString(String keys, Key.Platform platform) {
    List<Keystroke> strokes = new ArrayList<>();
    for (String part : keys.trim().split("(?<=[^+\\s,])\\s*,\\s*")) {
      List<Key> stroke = new ArrayList<>();
      for (String name : part.trim().split("\\s+|(?<=[^+\\s])\\+|(?<=[⌃⌥⇧⌘])(?=\\S)")) {
        if (name.isEmpty()) continue;
        Key key = Key.fromName(name);
        boolean ended = !stroke.isEmpty() && (!stroke.get(stroke.size() - 1).isModifier() || stroke.contains(key));
        if (ended) {
          strokes.add(new Keystroke(stroke));
          stroke.clear();
        }
        stroke.add(key);
      }
      if (!stroke.isEmpty()) strokes.add(new Keystroke(stroke));
    }
    return new Shortcut(List.copyOf(strokes), platform);
  }

  public List<Keystroke> getKeystrokes() { return keystrokes; }

  public Key.Platform getPlatform() { return platform; }

  @Override public String toString() { return String.join(", ", keystrokes.stream().map(Keystroke::toString).toList()); }
}
