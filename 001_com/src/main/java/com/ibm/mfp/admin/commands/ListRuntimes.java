/*
 * Lists the server's runtimes as XML described by list-runtimes.xsd. When built with inDatabase
 * true it adds mode=db to the query; otherwise it passes null in its place.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.GetXMLClient;

/**
 * Command to list all runtimes on the server.
 * 
 */
public class ListRuntimes extends GetXMLClient {
	private final boolean inDatabase;

	public ListRuntimes(boolean inDatabase) {
		this.inDatabase = inDatabase;
	}

	@Override
	protected String getPath() {
		return "management-apis/2.0/runtimes";
	}

	@Override
	protected String getQueryParameters() {
		return combineQueryParameters(super.getQueryParameters(),
				inDatabase ? "mode=" + encodeForQueryParameter("db") : null);
	}

	@Override
	protected String getSchemaBaseName() {
		return "list-runtimes.xsd";
	}
}
