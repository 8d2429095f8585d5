/*
 * Forwards every GET it receives to the JAX-RS resource at "/rest/rootservices" in the same
 * servlet context, passing on the original request and response, so the root services document is
 * also served at this servlet's mapping.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.discovery;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RootServicesServlet extends HttpServlet
{
	private static final long serialVersionUID = -723382015091260673L;

	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException
	{
		String destination = "/rest/rootservices";

		RequestDispatcher rd = getServletContext().getRequestDispatcher(
				destination);
		rd.forward(request, response);
	}
}
