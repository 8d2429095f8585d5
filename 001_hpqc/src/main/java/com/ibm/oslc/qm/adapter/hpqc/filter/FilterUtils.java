package com.ibm.oslc.qm.adapter.hpqc.filter;

import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class FilterUtils
{
	private static final String HPQM_CSRF_HEADER = "X-HPQM-CSRF-Prevent";
	
	public static void checkForCSRF(
		HttpServletRequest httpRequest,
		HttpServletResponse httpResponse
	)
	throws IOException
	{
		// Check for CSRF using the synchronizer token pattern: state changing
		// requests must carry the session id as a token, either as a header
		// or as a parameter, otherwise they are rejected.
		String csrfPrevent = httpRequest.getHeader( HPQM_CSRF_HEADER );
		
		// Also check for the parameter with the same name
		if( csrfPrevent == null )
		{
			// The header wins when both the header and the parameter are present.
			csrfPrevent = httpRequest.getParameter( HPQM_CSRF_HEADER );
		}
		
		// This creates a session if none exists, and the new id cannot match any token sent, so
		// the first state-changing request without a session is rejected.
		String sessionId = httpRequest.getSession().getId();
		String method = httpRequest.getMethod();
	
		// Only state changing methods are checked
		if( method.equals("POST") || method.equals("PUT") || method.equals("DELETE") )
		{
			// A missing token is null and never equals the id, so the request is rejected with 403
			// and a plain text message.
			if( !sessionId.equals( csrfPrevent ) )
			{
				throw new WebApplicationException(
					Response
					.status( Response.Status.FORBIDDEN )
					.entity( Messages.getString("FilterUtils.PossibleCSRFAttack") )
					.type( "text/plain" )
					.build() );
			}
		}
	}
}
