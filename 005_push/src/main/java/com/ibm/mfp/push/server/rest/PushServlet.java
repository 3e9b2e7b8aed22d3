/*
 * JAX-RS servlet extending IBMRestServlet whose service method forwards each request and response
 * unchanged to the parent implementation.
 */
package com.ibm.mfp.push.server.rest;

import com.ibm.websphere.jaxrs.server.IBMRestServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PushServlet extends IBMRestServlet {
	
	private static final long serialVersionUID = 4522346548053966432L;
	
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		super.service(req, resp);
	}
	
}
