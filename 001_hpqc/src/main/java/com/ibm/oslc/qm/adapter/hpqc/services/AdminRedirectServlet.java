package com.ibm.oslc.qm.adapter.hpqc.services;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminRedirectServlet extends HttpServlet{
	private static final long serialVersionUID = -5217704181562937351L;

	@Override
	 protected void doGet(HttpServletRequest request, HttpServletResponse response)
	         throws ServletException, IOException {
	     
	     /*
	      * This servlet forwards to the  corresponding page in the view.
	      * The user must enter just the base deploy name under html folder 
	      * and the jsp name eg. http://<hostname>:<port>/<deployname>/administration will be redirected to
	      * the setup page of the deployed application by skipping /rest from it. 
	      */
		 String destination = "/rest/setup";
	     // A server-side forward within the same context: the browser keeps /administration as its
	     // URL. The request and session reach /rest/setup unchanged. This must run before anything
	     // is written to the response.
	     RequestDispatcher rd = getServletContext().getRequestDispatcher(destination);
	     rd.forward(request, response);
	}
}
