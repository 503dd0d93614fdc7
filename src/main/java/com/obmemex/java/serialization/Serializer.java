package com.obmemex.java.serialization;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

/**
 * JSON (de)serialization of objects by their fields, static ones aside. Class fields are written as
 * class names, dates as yyyy-MM-dd'T'HH:mm:ss.SSS, and unknown members are ignored on reading.
 */
public class Serializer {
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.setVisibility(PropertyAccessor.ALL, Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.setDateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS"));

	public static <T> T deserializeJson(String json, Class<T> type) throws IOException {
		return MAPPER.readValue(json, type);
	}

	public static String serializeToJson(Object object) {
		try {
			return MAPPER.writeValueAsString(object);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static void serializeToFile(File file, Object object) throws IOException {
		MAPPER.writeValue(file, object);
	}

	/**
	 * Fills the given object in place from the file; false when there is no file.
	 */
	public static boolean loadFile(File file, Object object) throws IOException {
		if (!file.exists()) {
			return false;
		}
		MAPPER.readerForUpdating(object).readValue(file);
		return true;
	}
}
