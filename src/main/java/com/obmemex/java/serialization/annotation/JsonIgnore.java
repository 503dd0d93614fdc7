package com.obmemex.java.serialization.annotation;

import com.fasterxml.jackson.annotation.JacksonAnnotationsInside;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field so marked stays out of the JSON that Serializer writes and reads.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@JacksonAnnotationsInside
@com.fasterxml.jackson.annotation.JsonIgnore
public @interface JsonIgnore {
}
