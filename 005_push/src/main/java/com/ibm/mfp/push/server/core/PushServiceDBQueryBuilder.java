/*
 * Produces PushServiceDBQuery instances carrying this builder's accumulated query settings.
 */
package com.ibm.mfp.push.server.core;

public class PushServiceDBQueryBuilder<F> extends PushServiceQueryBuilder<F> {

	@Override
	public PushServiceQuery<F> build() {
		return new PushServiceDBQuery<F>(this);
	}

}
