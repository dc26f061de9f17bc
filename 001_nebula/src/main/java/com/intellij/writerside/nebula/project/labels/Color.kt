package com.intellij.writerside.nebula.project.labels

/**
 * The colors a label can be shown in; [value] is the name used in labels.list and in config.json.
 */
enum class Color(val value: String) {
    RED("red"),
    ORANGE("orange"),
    YELLOW("yellow"),
    GREEN("green"),
    BLUE("blue"),
    PURPLE("purple"),
    GRAY("gray"),
}
