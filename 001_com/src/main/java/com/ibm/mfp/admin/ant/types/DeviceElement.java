/*
 * Ant element that groups device operations under one device id in a runtime. Ant adds each nested
 * status element through the matching add method into one ordered list. Every phase walks that
 * list in insertion order and passes each child the device id: syntaxCheck, then validate, then
 * executeCommands. When executing, it also passes the runtime name, the HTTP client and the
 * connection parameters.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.restclient.ConnectionParams;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;

public class DeviceElement extends RuntimeElement implements MFPAdmChild {

	public String getTag() {
		return "<device>";
	}
	
	private String id;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	
	/**
	 * Holds SetDeviceStatusElement and SetDeviceAppStatusElement children in the order they appear
	 * in the build file.
	 */
	private List<DeviceChild> children = new ArrayList<DeviceChild>();
	public List<DeviceChild> getChildren() {
		// Callers get a read-only view, so children can only be added through the add methods.
		return Collections.unmodifiableList(children);
	}

	public void add(SetDeviceStatusElement element) {
		children.add(element);
	}
	
	public void add(SetDeviceAppStatusElement element) {
		children.add(element);
	}

	
	@Override
	public void syntaxCheck(MFPAdmTask task) throws BuildException {
		super.syntaxCheck(task);
		// The id is checked before any child, so a missing id is reported even if a child also has
		// errors.
		if (id == null || id.equals("")) {
			throw new BuildException(MessageFormat.format(
					"Element {0} inside {1} lacks an attribute ''{2}''.",
					getTag(), "<mfpadm>", "id"));
		} 
		for (DeviceChild element : getChildren()) {
			element.syntaxCheck(id, task);
		}
	}
	
	@Override
	public void validate(MFPAdmTask task) throws BuildException {
		// No id check here; children receive whatever id syntaxCheck has already accepted.
		for (DeviceChild element : getChildren()) {
			element.validate(id, task);
		}
	}
	
	@Override
	public void executeCommands(CloseableHttpClient client, ConnectionParams cp, MFPAdmTask task) throws BuildException {
		for (DeviceChild element : getChildren()) {
			// Children run one after another, so a BuildException from one stops the rest.
			element.executeCommands(getRuntime(), getId(), client, cp, task);
		}
	}
}
