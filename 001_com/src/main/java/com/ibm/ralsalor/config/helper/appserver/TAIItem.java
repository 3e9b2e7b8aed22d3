package com.ibm.ralsalor.config.helper.appserver;

import java.util.List;

/**
 * A Trust Association Interceptor to declare on a Liberty server: the element name of its feature,
 * its id, and the URLs it secures.
 */
public class TAIItem implements Item {

	/**
	 * URLs, HTTP methods and scope that the interceptor secures.
	 */
	public static class SecurityConstraint {

		private final String securedURLs;
		private final String httpMethods;
		private final String scope;

		public SecurityConstraint(String securedURLs, String httpMethods, String scope) {
			this.securedURLs = securedURLs;
			this.httpMethods = httpMethods;
			this.scope = scope;
		}

		public String getSecuredURLs() {
			return securedURLs;
		}

		public String getHttpMethods() {
			return httpMethods;
		}

		public String getScope() {
			return scope;
		}
	}

	private final String libertyFeatureName;
	private final String id;
	private final List<SecurityConstraint> securityConstraints;

	public TAIItem(String libertyFeatureName, String id, List<SecurityConstraint> securityConstraints) {
		this.libertyFeatureName = libertyFeatureName;
		this.id = id;
		this.securityConstraints = securityConstraints;
	}

	public String getLibertyFeatureName() {
		return libertyFeatureName;
	}

	public String getId() {
		return id;
	}

	public List<SecurityConstraint> getSecurityConstraints() {
		return securityConstraints;
	}

}
