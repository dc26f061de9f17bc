/*
 * Holds a fixed set of Jackson mappers and picks one by DataType to read objects from files or
 * streams and to write them back as text. The three XML mappers are built in the static block over
 * one Woodstox input factory, so each of them resolves schema references from bundled resources
 * and reads no external entities. JSON uses a plain ObjectMapper instead. ModelBaseElement values
 * are written through ModelSerializerDefault, and the flat XML mapper uses a copy of it built with
 * withInterpolate(false). All mappers are static, built once when the class loads and shared by
 * every caller.
 */
package nebula.util;

import com.ctc.wstx.stax.WstxInputFactory;
import com.ctc.wstx.stax.WstxOutputFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.xml.XmlFactory;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import javax.xml.stream.XMLInputFactory;

import nebula.core.compiler.CompilerUtil;
import nebula.core.model.ModelBaseElement;
import nebula.core.model.ModelSerializerDefault;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

@NonNls
public class SdsUtil {

    /**
     * Selects the mapper in readObject and storeObject. XML and XML_NO_DECL differ in the written
     * declaration and in that only XML reads JAXB annotations. XML_FLAT differs in the serializer
     * its ModelBaseElement values go through.
     */
    public enum DataType {XML, XML_NO_DECL, XML_FLAT, JSON}

    public static final XmlMapper XML_MAPPER;
    public static final XmlMapper XML_MAPPER_NO_DECL;
    public static final ObjectMapper JSON_MAPPER;
    public static final XmlMapper FLAT_XML_MAPPER;

    @NonNls
    private static final Logger LOG = Logger.getInstance(SdsUtil.class);

    static {
        // Shared by all three XML factories below, so the resolver and the entity setting apply to
        // every XML read. For example, a system ID ending in /a/b/model.xsd is looked up as
        // schemas/model.xsd.
        WstxInputFactory offlineInput = new WstxInputFactory();
        // Resolve referenced schemas from bundled resources instead of fetching them; one that
        // isn't bundled reads as empty
        offlineInput.getConfig().setXMLResolver((publicID, systemID, baseURI, namespace) -> Objects.requireNonNullElseGet(
                CompilerUtil.resourceStream("schemas/" + systemID.substring(systemID.lastIndexOf("/") + 1)), InputStream::nullInputStream));
        // External entities are not read, so a file reaches no other file or host.
        offlineInput.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XML_MAPPER = XmlMapper.builder(new XmlFactory(offlineInput, new WstxOutputFactory()))
                .configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, true).build();

        SimpleModule plainModule = new SimpleModule();
        // Registered on XML_MAPPER, XML_MAPPER_NO_DECL and JSON_MAPPER, so all three write model
        // elements with the same serializer; only the flat mapper uses another one.
        plainModule.addSerializer(ModelBaseElement.class, new ModelSerializerDefault());
        XML_MAPPER_NO_DECL = XmlMapper.builder(new XmlFactory(offlineInput, new WstxOutputFactory()))
                .configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, false).build();

        XML_MAPPER.registerModule(plainModule);
        // JAXB annotations (the module descriptor) bind where no Jackson annotation says otherwise
        XML_MAPPER.registerModule(new JaxbAnnotationModule().setPriority(JaxbAnnotationModule.Priority.SECONDARY));
        // This mapper gets no JAXB module, so reading with XML_NO_DECL binds by Jackson
        // annotations and property names alone.
        XML_MAPPER_NO_DECL.registerModule(plainModule);

        SimpleModule flatModule = new SimpleModule();
        // The same serializer built with withInterpolate(false); only FLAT_XML_MAPPER uses it.
        flatModule.addSerializer(ModelBaseElement.class, new ModelSerializerDefault().withInterpolate(false));

        FLAT_XML_MAPPER = XmlMapper.builder(new XmlFactory(offlineInput, new WstxOutputFactory()))
                .configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, true)
                .addModule(flatModule).build();

        FLAT_XML_MAPPER.registerModule(flatModule);

        // JSON reads and writes get the shared model serializer but neither the offline resolver
        // nor JAXB annotations.
        JSON_MAPPER = new ObjectMapper();
        JSON_MAPPER.registerModule(plainModule);
    }

    private SdsUtil() {
    }

    @NotNull
    public static InputStream wrap(@NotNull String... wrappees) throws IOException {
        StringBuilder result = new StringBuilder();
        Arrays.stream(wrappees).forEach(result::append);
        return new ByteArrayInputStream(result.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static <T> T readObject(@NotNull VirtualFile src, Class<T> objectClass, DataType fromDataType) throws IOException {
        // Only opens the file's stream; the mapper is chosen by the stream overload.
        return readObject(src.getInputStream(), objectClass, fromDataType);
    }

    public static <T> T readObject(@NotNull InputStream src, Class<T> objectClass, DataType fromDataType) throws IOException {
        // XML, XML_NO_DECL and XML_FLAT map to their own mappers and any other value to
        // JSON_MAPPER. A null fromDataType throws NullPointerException from the equals call. The
        // declaration setting only affects writing, so XML and XML_NO_DECL reads differ only in
        // JAXB annotation support.
        return (fromDataType.equals(DataType.XML) ? XML_MAPPER : fromDataType.equals(DataType.XML_NO_DECL) ? XML_MAPPER_NO_DECL : fromDataType.equals(DataType.XML_FLAT) ? FLAT_XML_MAPPER : JSON_MAPPER).readValue(src, objectClass);
    }

    public static String storeObject(Object obj, DataType toDataType) throws IOException {
        // Same selection as readObject. XML output starts with an XML declaration and XML_NO_DECL
        // output has none. XML_FLAT writes a declaration and uses the withInterpolate(false)
        // serializer.
        return (toDataType.equals(DataType.XML) ? XML_MAPPER : toDataType.equals(DataType.XML_NO_DECL) ? XML_MAPPER_NO_DECL : toDataType.equals(DataType.XML_FLAT) ? FLAT_XML_MAPPER : JSON_MAPPER).writeValueAsString(obj);
    }
}
