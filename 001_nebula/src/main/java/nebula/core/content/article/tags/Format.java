/*
 * Models the format tag and turns its raw style and color properties into checked values.
 * initializeCustomFieldsAndValidate installs two lazy computations, and getStyle, getStyleStrings
 * and getHexColor read from them. A bad value produces an error on this element and is dropped, so
 * callers only see recognised styles and six-digit hex codes. The element always reports itself as
 * inline and as a text container, and visitors reach it through visitFormat.
 */
package nebula.core.content.article.tags;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.util.LazyValue;
import nebula.util.NullableLazyValue;
import nebula.util.Utils;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Format extends ModelTagElement {

    @NonNls
    public static final String FORMAT = "format";
    @NonNls
    public static final String COLOR = "color";

    /**
     * asMatchPredicate tests the whole string, so exactly six hex digits of either case pass;
     * "ff0000" passes, while "#ff0000", "fff" or "ff00001" fail.
     */
    public static final Predicate<String> IS_HEX_COLOR = Pattern.compile("[A-Fa-f0-9]{6}").asMatchPredicate();

    /**
     * Assigned only in initializeCustomFieldsAndValidate, so getStyle and getStyleStrings depend
     * on that method having run before them.
     */
    private LazyValue<Set<FormatStyle>> formatStyle;

    /**
     * Holds the resolved color without a leading hash, or null when the property is absent or
     * invalid; like formatStyle, it is set up only during initialization.
     */
    private NullableLazyValue<String> hexColor;

    public Format(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent,
                  @Nullable String product, @NotNull XmlTag baseElement) {
        super(owner, parent, product, baseElement);
    }

    /**
     * The superclass step runs first. The lambdas only capture the work, so the MRK049 and MRK050
     * errors are raised when a value is first computed through the getters, not during this call.
     */
    @Override
    protected void initializeCustomFieldsAndValidate() {
        super.initializeCustomFieldsAndValidate();

        // A missing style property yields an empty set and no error.
        this.formatStyle = LazyValue.create(() -> {
            final String styleProperty = getProperty("style");
            if (styleProperty == null) {
                return Collections.emptySet();
            }
            // Tokens are stripped and blank ones skipped, so a trailing or doubled separator is
            // harmless. Each token must equal a FormatStyle value exactly and is case-sensitive:
            // "bold" matches, "Bold" does not. Collecting into a set collapses duplicates, so
            // "bold, bold" gives one BOLD.
            return Utils.splitToNameSet(styleProperty, Utils.LIST_SEPARATOR_DEFAULT)
                    .stream()
                    .map(String::strip)
                    .filter(StringUtil::isNotEmpty)
                    .map(s -> Arrays.stream(FormatStyle.values())
                            .filter(fs -> fs.getValue().equals(s))
                            .findFirst()
                            .orElseGet(() -> {
                                // The error quotes the whole style property rather than the
                                // failing token, and one error is added for each unknown token.
                                // Given "bold, heavy", BOLD is kept and one error names "bold,
                                // heavy".
                                addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK049, Format.this, styleProperty));
                                // The null marks the token as rejected, and the nonNull filter
                                // below removes it before collection.
                                return null;
                            }))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
        });

        // Resolution goes in this order: a named color first, then a raw hex code, else an error
        // and null.
        this.hexColor = NullableLazyValue.create(() -> {
            final String colorProperty = getProperty(COLOR);
            if (colorProperty == null) {
                return null;
            }
            // Matching uses getName and ignores case, so "red", "RED" and "Red" all resolve to
            // RED's code "ff0000". The enum constant spelling does not match: "alice_blue" is not
            // "AliceBlue".
            return Arrays.stream(FormatColor.values())
                    .filter(fc -> fc.getName().equalsIgnoreCase(colorProperty))
                    .findFirst()
                    .map(FormatColor::getColor)
                    .orElseGet(() -> {
                        // A raw code is returned exactly as written, keeping its letter case and
                        // adding no hash, so "1A2b3C" comes back as "1A2b3C".
                        if (IS_HEX_COLOR.test(colorProperty)) {
                            return colorProperty;
                        }
                        // Reached for any value that is neither a known name nor six hex digits,
                        // such as "#ff0000" or "fff". The element then reports no color.
                        addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK050, Format.this, colorProperty));
                        return null;
                    });
        });
    }

    @NotNull
    public Set<FormatStyle> getStyle() {
        return formatStyle.getValue();
    }

    /**
     * Maps the parsed styles back to their lowercase property spellings. The result cannot be
     * modified, and unknown tokens are already gone from it.
     */
    @NotNull
    public Set<String> getStyleStrings() {
        return getStyle().stream()
                .map(FormatStyle::getValue)
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * May return null either because the color property is absent or because its value was
     * rejected. A caller cannot tell these apart from the return value.
     */
    @Nullable
    public String getHexColor() {
        return hexColor.getValue();
    }

    @Override
    public boolean isTextContainer() {
        return true;
    }

    /**
     * A constant. Unlike FlexiblyDisplayed elements, format never derives its display from its
     * parent or siblings.
     */
    @Override
    public boolean isInlineElement() {
        return true;
    }

    @Override
    public void accept(ModelVisitor visitor) {
        visitor.visitFormat(this);
    }

    /**
     * Each value is the exact, case-sensitive token the style property must contain.
     */
    @NonNls
    public enum FormatStyle {

        BOLD("bold"),
        ITALIC("italic"),
        STRIKETHROUGH("strikethrough"),
        SUBSCRIPT("subscript"),
        SUPERSCRIPT("superscript"),
        UNDERLINE("underline");

        private final String value;

        FormatStyle(String value) {
            this.value = value;
        }

        @NotNull
        public String getValue() {
            return value;
        }
    }

    /**
     * Named colors accepted by the color property, each paired with a six-digit lowercase hex
     * code. Some names share a code, so the mapping from code back to name is not unique.
     */
    @NonNls
    public enum FormatColor {

        ALICE_BLUE("AliceBlue", "f0f8ff"),
        ANTIQUE_WHITE("AntiqueWhite", "faebd7"),
        AQUA("Aqua", "00ffff"),
        AQUAMARINE("Aquamarine", "7fffd4"),
        AZURE("Azure", "f0ffff"),
        BEIGE("Beige", "f5f5dc"),
        BISQUE("Bisque", "ffe4c4"),
        BLACK("Black", "000000"),
        BLANCHED_ALMOND("BlanchedAlmond", "ffebcd"),
        BLUE("Blue", "0000ff"),
        BLUE_VIOLET("BlueViolet", "8a2be2"),
        BROWN("Brown", "a52a2a"),
        BURLY_WOOD("BurlyWood", "deb887"),
        CADET_BLUE("CadetBlue", "5f9ea0"),
        CHARTREUSE("Chartreuse", "7fff00"),
        CHOCOLATE("Chocolate", "d2691e"),
        CORAL("Coral", "ff7f50"),
        CORNFLOWER_BLUE("CornflowerBlue", "6495ed"),
        CORNSILK("Cornsilk", "fff8dc"),
        CRIMSON("Crimson", "dc143c"),
        CYAN("Cyan", "00ffff"),
        DARK_BLUE("DarkBlue", "00008b"),
        DARK_CYAN("DarkCyan", "008b8b"),
        DARK_GOLDEN_ROD("DarkGoldenRod", "b8860b"),
        DARK_GRAY("DarkGray", "a9a9a9"),
        DARK_GREEN("DarkGreen", "006400"),
        DARK_KHAKI("DarkKhaki", "bdb76b"),
        DARK_MAGENTA("DarkMagenta", "8b008b"),
        DARK_OLIVE_GREEN("DarkOliveGreen", "556b2f"),
        DARK_ORANGE("DarkOrange", "ff8c00"),
        DARK_ORCHID("DarkOrchid", "9932cc"),
        DARK_RED("DarkRed", "8b0000"),
        DARK_SALMON("DarkSalmon", "e9967a"),
        DARK_SEA_GREEN("DarkSeaGreen", "8fbc8f"),
        DARK_SLATE_BLUE("DarkSlateBlue", "483d8b"),
        DARK_SLATE_GRAY("DarkSlateGray", "2f4f4f"),
        DARK_TURQUOISE("DarkTurquoise", "00ced1"),
        DARK_VIOLET("DarkViolet", "9400d3"),
        DEEP_PINK("DeepPink", "ff1493"),
        DEEP_SKY_BLUE("DeepSkyBlue", "00bfff"),
        DIM_GRAY("DimGray", "696969"),
        DODGER_BLUE("DodgerBlue", "1e90ff"),
        FIRE_BRICK("FireBrick", "b22222"),
        FLORAL_WHITE("FloralWhite", "fffaf0"),
        FOREST_GREEN("ForestGreen", "228b22"),
        FUCHSIA("Fuchsia", "ff00ff"),
        GAINSBORO("Gainsboro", "dcdcdc"),
        GHOST_WHITE("GhostWhite", "f8f8ff"),
        GOLD("Gold", "ffd700"),
        GOLDEN_ROD("GoldenRod", "daa520"),
        GRAY("Gray", "808080"),
        GREEN("Green", "008000"),
        GREEN_YELLOW("GreenYellow", "adff2f"),
        HONEY_DEW("HoneyDew", "f0fff0"),
        HOT_PINK("HotPink", "ff69b4"),
        INDIAN_RED("IndianRed", "cd5c5c"),
        INDIGO("Indigo", "4b0082"),
        IVORY("Ivory", "fffff0"),
        KHAKI("Khaki", "f0e68c"),
        LAVENDER("Lavender", "e6e6fa"),
        LAVENDER_BLUSH("LavenderBlush", "fff0f5"),
        LAWN_GREEN("LawnGreen", "7cfc00"),
        LEMON_CHIFFON("LemonChiffon", "fffacd"),
        LIGHT_BLUE("LightBlue", "add8e6"),
        LIGHT_CORAL("LightCoral", "f08080"),
        LIGHT_CYAN("LightCyan", "e0ffff"),
        LIGHT_GOLDEN_ROD_YELLOW("LightGoldenRodYellow", "fafad2"),
        LIGHT_GRAY("LightGray", "d3d3d3"),
        LIGHT_GREEN("LightGreen", "90ee90"),
        LIGHT_PINK("LightPink", "ffb6c1"),
        LIGHT_SALMON("LightSalmon", "ffa07a"),
        LIGHT_SEA_GREEN("LightSeaGreen", "20b2aa"),
        LIGHT_SKY_BLUE("LightSkyBlue", "87cefa"),
        LIGHT_SLATE_GRAY("LightSlateGray", "778899"),
        LIGHT_STEEL_BLUE("LightSteelBlue", "b0c4de"),
        LIGHT_YELLOW("LightYellow", "ffffe0"),
        LIME("Lime", "00ff00"),
        LIME_GREEN("LimeGreen", "32cd32"),
        LINEN("Linen", "faf0e6"),
        MAGENTA("Magenta", "ff00ff"),
        MAROON("Maroon", "800000"),
        MEDIUM_AQUA_MARINE("MediumAquaMarine", "66cdaa"),
        MEDIUM_BLUE("MediumBlue", "0000cd"),
        MEDIUM_ORCHID("MediumOrchid", "ba55d3"),
        MEDIUM_PURPLE("MediumPurple", "9370db"),
        MEDIUM_SEA_GREEN("MediumSeaGreen", "3cb371"),
        MEDIUM_SLATE_BLUE("MediumSlateBlue", "7b68ee"),
        MEDIUM_SPRING_GREEN("MediumSpringGreen", "00fa9a"),
        MEDIUM_TURQUOISE("MediumTurquoise", "48d1cc"),
        MEDIUM_VIOLET_RED("MediumVioletRed", "c71585"),
        MIDNIGHT_BLUE("MidnightBlue", "191970"),
        MINT_CREAM("MintCream", "f5fffa"),
        MISTY_ROSE("MistyRose", "ffe4e1"),
        MOCCASIN("Moccasin", "ffe4b5"),
        NAVAJO_WHITE("NavajoWhite", "ffdead"),
        NAVY("Navy", "000080"),
        OLD_LACE("OldLace", "fdf5e6"),
        OLIVE("Olive", "808000"),
        OLIVE_DRAB("OliveDrab", "6b8e23"),
        ORANGE("Orange", "ffa500"),
        ORANGE_RED("OrangeRed", "ff4500"),
        ORCHID("Orchid", "da70d6"),
        PALE_GOLDEN_ROD("PaleGoldenRod", "eee8aa"),
        PALE_GREEN("PaleGreen", "98fb98"),
        PALE_TURQUOISE("PaleTurquoise", "afeeee"),
        PALE_VIOLET_RED("PaleVioletRed", "db7093"),
        PAPAYA_WHIP("PapayaWhip", "ffefd5"),
        PEACH_PUFF("PeachPuff", "ffdab9"),
        PERU("Peru", "cd853f"),
        PINK("Pink", "ffc0cb"),
        PLUM("Plum", "dda0dd"),
        POWDER_BLUE("PowderBlue", "b0e0e6"),
        PURPLE("Purple", "800080"),
        RED("Red", "ff0000"),
        ROSY_BROWN("RosyBrown", "bc8f8f"),
        ROYAL_BLUE("RoyalBlue", "4169e1"),
        SADDLE_BROWN("SaddleBrown", "8b4513"),
        SALMON("Salmon", "fa8072"),
        SANDY_BROWN("SandyBrown", "f4a460"),
        SEA_GREEN("SeaGreen", "2e8b57"),
        SEA_SHELL("SeaShell", "fff5ee"),
        SIENNA("Sienna", "a0522d"),
        SILVER("Silver", "c0c0c0"),
        SKY_BLUE("SkyBlue", "87ceeb"),
        SLATE_BLUE("SlateBlue", "6a5acd"),
        SLATE_GRAY("SlateGray", "708090"),
        SNOW("Snow", "fffafa"),
        SPRING_GREEN("SpringGreen", "00ff7f"),
        STEEL_BLUE("SteelBlue", "4682b4"),
        TAN("Tan", "d2b48c"),
        TEAL("Teal", "008080"),
        THISTLE("Thistle", "d8bfd8"),
        TOMATO("Tomato", "ff6347"),
        TURQUOISE("Turquoise", "40e0d0"),
        VIOLET("Violet", "ee82ee"),
        WHEAT("Wheat", "f5deb3"),
        WHITE("White", "ffffff"),
        WHITE_SMOKE("WhiteSmoke", "f5f5f5"),
        YELLOW("Yellow", "ffff00"),
        YELLOW_GREEN("YellowGreen", "9acd32");

        /**
         * This field is the mixed-case name used for matching. It differs from Enum.name(), which
         * returns the constant spelling such as ALICE_BLUE.
         */
        private final String name;
        private final String color;

        /**
         * Codes are given without a hash, in the same form that IS_HEX_COLOR accepts for raw
         * values, so getHexColor has one output format.
         */
        FormatColor(String name, String colorCode) {
            this.name = name;
            this.color = colorCode;
        }

        @NotNull
        public String getName() {
            return name;
        }

        @NotNull
        public String getColor() {
            return color;
        }
    }

}
