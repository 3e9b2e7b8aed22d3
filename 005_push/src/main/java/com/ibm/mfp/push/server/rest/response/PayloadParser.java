package com.ibm.mfp.push.server.rest.response;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.mfp.push.server.entities.PushResource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Binds JSON request bodies to PushResource subtypes. The caller supplies the mapper, so its
 * configuration decides how fields are mapped.
 */
public class PayloadParser<T extends PushResource>{

	/**
	 * Parse payload as class given
	 * 
	 * @param payload
	 *            the payload of an HTTP request
	 * @param mapper
	 *            the JSON object mapper for deserialization
	 * @param mappingClass
	 *            the class to which payload should be mapped
	 * @return an object of class given
	 * @throws JsonParseException
	 *             if an input error occurs
	 * @throws JsonMappingException
	 *             if the payload cannot be mapped to class given
	 * @throws IOException
	 *             in case of an invalid fields in the payload
	 */
	public T parse(String payload, ObjectMapper mapper, Class<T> mappingClass)
			throws JsonParseException, JsonMappingException, IOException {
		// A null payload throws NullPointerException here, before Jackson is reached. getBytes
		// encodes as UTF-8.
		return mapper.readValue(payload.getBytes(StandardCharsets.UTF_8), mappingClass);
	}

	/**
	 * Creates a {@link ObjectMapper} instance for parsing POJOs in JSON.
	 * 
	 * @return ObjectMapper
	 */
	protected ObjectMapper createObjectMapper() {
		// Each call returns a new mapper with Jackson defaults. Nothing is cached or shared.
		return new ObjectMapper();
	}
}
