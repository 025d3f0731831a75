/*
 * Holds one Jackson ObjectMapper with default settings for the plug-in and hands out immutable
 * readers and writers built from it. Defaults that the request classes rely on include absent
 * creator properties reading as 0, false or null, and unknown enum names failing.
 */
package org.obredor.atlaskerb.utils;

import io.vavr.control.Try;

import obredor.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import obredor.shaded.com.fasterxml.jackson.databind.ObjectReader;
import obredor.shaded.com.fasterxml.jackson.databind.ObjectWriter;

import org.springframework.stereotype.Component;

/**
 * The plug-in's one JSON mapper.
 */
@Component
public class JsonWrapper {
    private final ObjectMapper objectMapper = new ObjectMapper();

    public Try<String> tryBuildJsonString(Object value) {
        // A serialization failure is captured in the Try instead of being thrown, so the caller
        // decides how to handle it.
        return Try.of(() -> objectMapper.writeValueAsString(value));
    }

    public ObjectReader objectReader() {
        return objectMapper.reader();
    }

    public ObjectWriter objectWriter() {
        return objectMapper.writer();
    }
}
