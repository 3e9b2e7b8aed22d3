package com.ibm.mfp.push.server.rest.response;

import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize.Inclusion;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayOutputStream;

import javax.xml.bind.annotation.XmlTransient;

/**
 * This class is used to represent the paging information
 * to be returned with the results from the REST service.
 */
@JsonSerialize(include = Inclusion.ALWAYS)
public class PageInformation {

	@XmlTransient
	private long totalCount = 0;
	
	/**
	 * Because inclusion is ALWAYS, a null previous or next is still written as a key with a null
	 * value, so clients always see both link fields.
	 */
	private String previous = null;
	
	private String next = null;
	
	private int count = 0;
	
	/**
	 * totalCount is held as a long while count is an int. The two are set independently and are
	 * not checked against each other.
	 */
	public PageInformation(long total, int count, String previous, String next) {
		this.totalCount = total;
		this.count = count;
		this.previous = previous;
		this.next = next;
	}

	public PageInformation() {
	}
	
	/**
	 * @return the totalCount
	 */
	public long getTotalCount() {
		return totalCount;
	}

	/**
	 * @param total the totalCount to set
	 */
	public void setTotalCount(long total) {
		this.totalCount = total;
	}

	/**
	 * @return the count
	 */
	public int getCount() {
		return count;
	}

	/**
	 * @param count the count to set
	 */
	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * @return the previous
	 */
	public String getPrevious() {
		return previous;
	}

	/**
	 * @param previous the previous to set
	 */
	public void setPrevious(String previous) {
		this.previous = previous;
	}

	/**
	 * @return the next
	 */
	public String getNext() {
		return next;
	}

	/**
	 * @param next the next to set
	 */
	public void setNext(String next) {
		this.next = next;
	}
	
	/**
	 * The object is serialized with a fresh mapper and reparsed into a JSONObject before being
	 * rendered as text.
	 */
	@Override
	public String toString() {
		JSONObject jo = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectMapper om = new ObjectMapper();
		
		AnnotationIntrospector introspector = new JacksonAnnotationIntrospector();
		om.getDeserializationConfig().with(introspector);
		om.getSerializationConfig().with(introspector);

		om.getSerializationConfig().without(SerializationFeature.WRITE_NULL_MAP_VALUES);
		om.getSerializationConfig().with(SerializationFeature.INDENT_OUTPUT);
		
		try {
			om.writeValue(baos, this);
			String jsonStr = baos.toString("UTF-8");
			jo = (JSONObject) JSONObject.parse(jsonStr);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Any serialization or parse failure is printed and yields an empty string here, never
		// null.
		return jo != null ? jo.toString() : "";
	}
}
