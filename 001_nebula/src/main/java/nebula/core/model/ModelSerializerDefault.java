/*
 * Writes a tree of model elements either as XML or as JSON, choosing the format by whether the
 * Jackson generator is an XML one. For XML, tag elements become real elements with their
 * properties as attributes, written straight through the underlying StAX writer. For JSON, they
 * become objects with a "__name" field, one string field per property and a "__children" array. In
 * both formats the property names in the skip set are left out, and children are handed back to
 * the generator. Text and entity-reference elements become character data whose whitespace is
 * collapsed except under a "code-block" parent, and any other element kind writes nothing.
 */
package nebula.core.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nebula.util.TextUtils;
import nebula.util.WrapperUtil;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
public class ModelSerializerDefault extends StdSerializer<ModelBaseElement> {

    /**
     * Shared instance: calling skipAttribute or withInterpolate on it changes the output for every
     * caller that uses getInstance.
     */
    private static final ModelSerializerDefault INSTANCE = new ModelSerializerDefault();
    /**
     * Property names that are never written as attributes or JSON fields; the constructor seeds it
     * with "origin" and "_auto-generated-id".
     */
    private final Set<String> attributesToSkip = new HashSet<>();
    /**
     * When true, text gets full variable interpolation; when false, only variables of the LOCAL
     * scope are substituted.
     */
    private boolean interpolate = true;

    public ModelSerializerDefault() {
        super((Class<ModelBaseElement>)null);
        skipAttribute("origin");
        skipAttribute("_auto-generated-id");
    }

    public static ModelSerializerDefault getInstance() {
        return INSTANCE;
    }

    /**
     * Returns this so calls can be chained; adding a name that is already present changes nothing.
     */
    public @NotNull ModelSerializerDefault skipAttribute(@NotNull String attName) {
        attributesToSkip.add(attName);
        return this;
    }

    public ModelSerializerDefault withInterpolate(boolean interpolate) {
        this.interpolate = interpolate;
        return this;
    }

    @Override
    public void serialize(ModelBaseElement element, JsonGenerator jsonGenerator,
                          SerializerProvider serializerProvider) throws IOException {
        try {
            // StAX calls throw XMLStreamException, which the catch at the end rethrows wrapped in
            // an IOException, the only checked exception this method declares.
            if (jsonGenerator instanceof ToXmlGenerator xmlGenerator) {
                XMLStreamWriter staxWriter = xmlGenerator.getStaxWriter();
                if (element instanceof ModelTagElement tagElement) {
                    staxWriter.writeStartElement(tagElement.getElementName());
                    // wrapperThrowerConsumer lets the StAX call, which throws a checked exception,
                    // run inside forEach. Attributes are written before any child so that they
                    // land on the start tag just opened.
                    tagElement.getPropertyNames()
                            .stream()
                          .filter(s -> !attributesToSkip.contains(s))
                          .forEach(WrapperUtil.wrapperThrowerConsumer(name ->
                                    staxWriter.writeAttribute(name, tagElement.getProperty(name))));
                    tagElement.getChildren().forEach(WrapperUtil.wrapperThrowerConsumer(xmlGenerator::writeObject));
                    staxWriter.writeEndElement();
                } else if (element instanceof ModelTextElement || element instanceof ModelEntityRefElement) {
                    String textContent = interpolate ?
                            element.getTextContent() :
                            element.getTextContent(ModelRootOwner.InterpolationVariable.Scope.LOCAL);
                    // code blocks keep their line breaks and spacing as is
                    if (element.getContentParent().getElementName().equals("code-block")) {
                        staxWriter.writeCharacters(textContent);
                    } else {
                        // Line breaks are first turned into single spaces, then any run of two or
                        // more whitespace characters shrinks to one, so "a\n\n  b" becomes "a   b"
                        // and then "a b".
                        staxWriter.writeCharacters(
                                TextUtils.ReplaceAll.in(textContent)
                                        .what("\\R+").with(" ").perform()
                                        .what("\\s{2,}").with(" ")
                                        .perform()
                                        .toString()
                        );
                    }
                }
            } else {
                if (element instanceof ModelTagElement tagElement) {
                    jsonGenerator.writeStartObject();
                    jsonGenerator.writeStringField("__name",
                            tagElement.getElementName());
                    tagElement.getPropertyNames()
                            .stream()
                            .filter(s -> !attributesToSkip.contains(s))
                            .forEach(WrapperUtil.wrapperThrowerConsumer(name -> {
                                jsonGenerator.writeStringField(name, tagElement.getProperty(name));
                            }));
                    // Children go into the array in the order getChildren returns them, and an
                    // element with no children gets an empty "__children" array.
                    jsonGenerator.writeFieldName("__children");
                    jsonGenerator.writeStartArray();
                    tagElement.getChildren().forEach(WrapperUtil.wrapperThrowerConsumer(jsonGenerator::writeObject));
                    jsonGenerator.writeEndArray();
                    jsonGenerator.writeEndObject();
                } else if (element instanceof ModelTextElement || element instanceof ModelEntityRefElement) {
                    String textContent = interpolate ?
                            element.getTextContent() :
                            element.getTextContent(ModelRootOwner.InterpolationVariable.Scope.LOCAL);
                    if (element.getContentParent().getElementName().equals("code-block")) {
                        jsonGenerator.writeString(textContent);
                    } else {
                        jsonGenerator.writeString(
                                TextUtils.ReplaceAll.in(textContent)
                                        .what("\\R+").with(" ").perform()
                                        .what("\\s{2,}").with(" ")
                                        .perform()
                                        .toString()
                        );
                    }
                }
            }
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }
}
