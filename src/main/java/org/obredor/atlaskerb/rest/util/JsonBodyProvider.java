/*
 * JAX-RS entity provider that reads request bodies of any type and writes response entities of any
 * type except String, using the shared JsonWrapper mapper. Reading buffers the whole body first,
 * so an empty body can be recognised before Jackson sees it. String entities are left to the
 * runtime's other writers, so JSON text built elsewhere goes out unchanged.
 */
package org.obredor.atlaskerb.rest.util;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.MessageBodyReader;
import jakarta.ws.rs.ext.MessageBodyWriter;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.obredor.atlaskerb.utils.JsonWrapper;

/**
 * Reads the REST resources' request bodies and writes their non-String entities as JSON, with the plug-in's own
 * (relocated) Jackson, whose annotations the host's JSON provider does not know. An empty body reads as null.
 */
@Provider
public class JsonBodyProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {
    private final JsonWrapper jsonWrapper;

    @Inject
    public JsonBodyProvider(JsonWrapper jsonWrapper) {
        this.jsonWrapper = jsonWrapper;
    }

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Accepts every type and media type. Whether the body fits is settled only by Jackson in
        // readFrom, whose failures are IOException subclasses.
        return true;
    }

    @Override
    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                           MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
        // readAllBytes holds the whole body in memory. Passing an empty stream straight to Jackson
        // would fail with a no-content error instead of yielding null.
        byte[] body = entityStream.readAllBytes();
        // Reads into the raw class with absent properties defaulted. For example, {"dryRun":true}
        // read as DryRunAttributes gives dryRun true and both other flags false.
        return body.length == 0 ? null : jsonWrapper.objectReader().forType(type).readValue(body);
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Excluding String keeps the ready-made text from errorWithMessageInJson from being
        // encoded a second time as one quoted JSON string.
        return type != String.class;
    }

    @Override
    public void writeTo(Object value, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
        // Keys come from getter names under the default writer, so getIsJsmCleanup is written as
        // isJsmCleanup and isDryRun as dryRun.
        jsonWrapper.objectWriter().writeValue(entityStream, value);
    }
}
