/*
 * Serializes model tag elements with Jackson by choosing a format-specific routine at runtime: an
 * XML generator uses getXMLSerializer and any other generator uses getJsonSerializer. When the
 * chosen routine is null, the element goes to ModelSerializerDefault's shared instance, so
 * subclasses may supply either or neither.
 */
package nebula.core.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;

import java.io.IOException;

import nebula.util.WrapperUtil;

/**
 * Base serializer of {@link ModelTagElement} instances, dispatching to an XML or JSON specific serializer and falling back to
 * {@link ModelSerializerDefault} when none is provided
 */
public abstract class ModelSerializerBase<M extends ModelTagElement> extends StdSerializer<M> {

  public ModelSerializerBase() {
    // A null handled type is passed to StdSerializer.
    this(null);
  }

  protected ModelSerializerBase(Class<M> t) {
    super(t);
  }

  @Override
  public void serialize( M m, JsonGenerator jsonGenerator, SerializerProvider serializerProvider ) throws IOException {
    // Only the generator's class decides the format, not the settings of the serializer provider.
    if (jsonGenerator instanceof ToXmlGenerator) {
      WrapperUtil.ThrowableTriConsumer<M, JsonGenerator, SerializerProvider, IOException> xmlSerializer = getXMLSerializer();
      if(xmlSerializer != null) {
        xmlSerializer.consume(m, jsonGenerator, serializerProvider);
      } else {
        ModelSerializerDefault.getInstance().serialize(m, jsonGenerator, serializerProvider);
      }
    }
    else {
      WrapperUtil.ThrowableTriConsumer<M, JsonGenerator, SerializerProvider, IOException> jsonSerializer = getJsonSerializer();
      if(jsonSerializer != null) {
        jsonSerializer.consume(m, jsonGenerator, serializerProvider);
      } else {
        ModelSerializerDefault.getInstance().serialize(m, jsonGenerator, serializerProvider);
      }
    }
  }

  /**
   * Returning null makes JSON output fall back to ModelSerializerDefault.
   */
  public abstract WrapperUtil.ThrowableTriConsumer<M, JsonGenerator, SerializerProvider, IOException> getJsonSerializer( );

  /**
   * Returning null makes XML output fall back to ModelSerializerDefault.
   */
  public abstract WrapperUtil.ThrowableTriConsumer<M, JsonGenerator, SerializerProvider, IOException> getXMLSerializer( );
}
