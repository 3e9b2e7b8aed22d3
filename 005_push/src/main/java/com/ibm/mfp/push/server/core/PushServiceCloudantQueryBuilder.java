/*
 * Builder whose build() returns PushServiceCloudantQuery instances, each given the Gson passed at
 * construction.
 */
package com.ibm.mfp.push.server.core;

import com.google.gson.Gson;

public class PushServiceCloudantQueryBuilder<F> extends PushServiceQueryBuilder<F>{
	
	private Gson gson = null;
	
	PushServiceCloudantQueryBuilder(Gson gson) {
		this.gson = gson;
	}	
	
	@Override
	public PushServiceQuery<F> build() {
		return new PushServiceCloudantQuery<F>(this, gson);
	}
}
