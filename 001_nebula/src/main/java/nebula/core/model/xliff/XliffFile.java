/*
 * Models an XLIFF 1.2 document that Jackson maps to and from XML: an xliff root holds file
 * elements, and each file wraps its trans-unit elements in a body element. The convenience
 * constructors build a document with one file whose units are made from UiPathControlInfo entries.
 * Each unit takes its source text and its note from the entry, and its target starts empty. Every
 * file and unit id comes from one static generator, so ids do not repeat within the running JVM.
 */
package nebula.core.model.xliff;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlCData;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import nebula.core.compiler.renderer.article.UiPathControlInfo;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

@JacksonXmlRootElement(localName = XliffFile.XLIFF)
public class XliffFile {

  private static final Set<Integer> GENERATED_IDS = new HashSet<>();
  private static final Random RANDOM = new Random();

  /**
   * Draws random ints until Set.add accepts one it has not seen, then returns it in lowercase hex,
   * such as 255 as "ff" or -1 as "ffffffff".
   */
  private static String nextRandomId() {
    int idToUse;
    do {
      idToUse = RANDOM.nextInt();
    } while (!GENERATED_IDS.add(idToUse));
    return Integer.toHexString(idToUse);
  }

  public static class File {

    public static class TransUnit {
      @JacksonXmlProperty(isAttribute = true)
      public String identifier;

      @JacksonXmlProperty(isAttribute = true)
      public String id;

      /**
       * Written as CDATA, so markup inside the element text is kept as it is instead of being
       * escaped.
       */
      @JacksonXmlCData
      public String source;

      public String target;

      @JacksonXmlCData
      public String note;

      public TransUnit(@NotNull UiPathControlInfo info) {
        identifier = nextRandomId();
        id = nextRandomId();
        source = info.getElementText();
        target = "";
        note = info.getElementContext();
      }

      /**
       * A no-argument constructor so that Jackson can create the unit when it reads XML.
       */
      public TransUnit() {
      }
    }

    @NonNls
    public static final String TRANS_UNIT = "trans-unit";
    @NonNls
    public static final String BODY = "body";
    @NonNls
    public static final String SOURCE_LANGUAGE = "source-language";
    @NonNls
    public static final String TARGET_LANGUAGE = "target-language";

    @JacksonXmlProperty(isAttribute = true)
    public final String datatype = "xml";

    @JacksonXmlProperty(isAttribute = true, localName = SOURCE_LANGUAGE)
    @NonNls
    public final String sourceLanguage = "en";

    @JacksonXmlProperty(isAttribute = true, localName = TARGET_LANGUAGE)
    public String targetLanguage;

    /**
     * Written as one body element that wraps a trans-unit element for each entry.
     */
    @JacksonXmlElementWrapper(localName = BODY)
    @JacksonXmlProperty(localName = TRANS_UNIT)
    public final List<TransUnit> transUnits = new ArrayList<>();

    @JacksonXmlProperty(isAttribute = true)
    public String original;
    @JacksonXmlProperty(isAttribute = true)
    public String id;

    public File(@NotNull String fileName, @NotNull List<UiPathControlInfo> infos, @NotNull String language) {
      original = fileName;
      id = nextRandomId();
      targetLanguage = language;
      // Units keep the order of infos, and each one gets two fresh ids.
      infos.forEach(info -> transUnits.add(new TransUnit(info)));
    }

    public File() {
    }
  }

  @NonNls
  public static final String XLIFF = "xliff";

  @JacksonXmlProperty(isAttribute = true)
  public final String version = "1.2";

  @JacksonXmlProperty(isAttribute = true)
  @NonNls
  public final String xmlns = "urn:oasis:names:tc:xliff:document:1.2";

  /**
   * Turns wrapping off, so each File is written as a file element directly under xliff.
   */
  @JacksonXmlElementWrapper(useWrapping = false)
  @JacksonXmlProperty(localName = "file")
  public final List<File> files = new ArrayList<>();

  public XliffFile(@NotNull String fileName, @NotNull List<UiPathControlInfo> infos, @NotNull String language) {
    files.add(new File(fileName, infos, language));
  }

  public XliffFile() {
  }
}
