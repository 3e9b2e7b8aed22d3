/*
 * Holds a browser's user agent; updateFrom never copies it, throws on any differing non-null
 * incoming value even when this one is null, and otherwise returns false.
 */
package com.ibm.mfp.server.registration.external.model;

public class WebBrowserData {
	
	public WebBrowserData() {
	}
	public WebBrowserData(String userAgent) {
		this.userAgent = userAgent;
	}
	public String userAgent;
	public boolean updateFrom(WebBrowserData that) throws Exception {
		if (that != null) {
			if (that.userAgent  != null && !that.userAgent.equals(this.userAgent)) {
				throw new Exception("attempt to change user agent");	
			}
		}	
		return false;
	}
}
