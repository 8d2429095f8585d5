/*
 * Wraps every HTTP request so its encoding is UTF-8 and certain Accept headers are corrected. It
 * then either forwards a few short root paths to their REST equivalents or runs the rest of the
 * chain. Exceptions from the chain are sorted: any UnauthorizedException propagates outward,
 * whether thrown directly, as a direct cause, or as a ClientAuthenticationException. Other
 * failures are logged and turned into error statuses where the response is still uncommitted. init
 * must run before doFilter, because it builds the forwarding map.
 */
package com.ibm.oslc.qm.adapter.hpqc.filter;

import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.EasySSLProtocolSocketFactory;
import com.ibm.oslc.qm.adapter.hpqc.manager.SSLContextUtil;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.UnauthorizedException;
import com.ibm.oslc.qm.adapter.hpqc.services.WrappedRequest;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;

import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.log4j.Logger;
import org.apache.wink.client.ClientAuthenticationException;
import org.apache.wink.common.RestException;

/**
 * A Filter which replaces the content server HTTP request with the wrapped HTTP request
 * 
 */
public class RequestFilter implements Filter {
	
	  private static final String UTF_8 = "UTF-8";
	  
	  private static Logger LOGGER = Logger.getLogger(RequestFilter.class);
	  
  	  /**
  	   * Maps a path below the context path to the REST path it is forwarded to; built in init and
  	   * read only in forwardToRESTHandler.
  	   */
  	  private Map<String, String> forwardableToREST;
	  /**
	   * Prefixes matched with startsWith against the User-Agent header to detect IE 7, 8 and 9.
	   */
	  private static final String IE_7_UA_PREFIX = "Mozilla/4.0 (compatible; MSIE 7.0;"; //$NON-NLS-1$
	  private static final String IE_8_UA_PREFIX = "Mozilla/4.0 (compatible; MSIE 8.0;"; //$NON-NLS-1$
	  private static final String IE_9_UA_PREFIX = "Mozilla/5.0 (compatible; MSIE 9.0;"; //$NON-NLS-1$

	  /* (non-Javadoc)
	   * @see javax.servlet.Filter#destroy()
	   */
	  @Override
	  public void destroy() {
		  //do nothing
	  }
	
	  /* (non-Javadoc)
	   * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	   */
	  @Override
	  public void doFilter(ServletRequest request, ServletResponse response,
	      FilterChain chain) throws IOException, ServletException {

		  if (request instanceof HttpServletRequest
	        && response instanceof HttpServletResponse) {
	      HttpServletRequest httpRequest = (HttpServletRequest) request;
	      HttpServletResponse httpResponse = (HttpServletResponse) response;
	
	      WrappedRequest wrappedRequest = new WrappedRequest(httpRequest);
	      wrappedRequest.setCharacterEncoding(UTF_8);
	      httpResponse.setCharacterEncoding(UTF_8);
	      
	      // Responses vary with Accept because the overrides below change which representation is
	      // chosen.
	      httpResponse.addHeader("Vary", "accept");
	      
	      String accept = httpRequest.getHeader("Accept");
	      if ("application/rdf+xml, undefined".equals(accept))
	      {
	    	 LOGGER.warn(MessageFormat.format(Messages.getString("RequestFilter.StrippingInvalidAcceptHeader"), accept)); 
	    	 wrappedRequest.setOverrideAccept("application/rdf+xml");
	      }
	      
	      String userAgent = httpRequest.getHeader("User-Agent");
	      if ((accept == null || accept.contains("*/*")) && 
	    		  userAgent != null && (userAgent.startsWith(IE_8_UA_PREFIX) || userAgent.startsWith(IE_9_UA_PREFIX) || userAgent.startsWith(IE_7_UA_PREFIX))) //$NON-NLS-1$
	      {
	    	  LOGGER.debug("Changing IE accept header from " + accept + " to text/html;q=0.9,*/*;q=0.8"); //$NON-NLS-1$ //$NON-NLS-2$
	    	  wrappedRequest.setOverrideAccept("text/html;q=0.9,*/*;q=0.8"); //$NON-NLS-1$
	      }
	      
	      if (LOGGER.isTraceEnabled()) {
	    	  LOGGER.trace(wrappedRequest.toString());
	   	  }
	      else if (LOGGER.isDebugEnabled() && (httpRequest.getRequestURI().startsWith("/hpqm/rest"))) //$NON-NLS-1$
	      {
	    	  LOGGER.debug(wrappedRequest.toString());
	      }
	      
	      // Checked before the chain runs. Forwarding uses the unwrapped request, and the chain is
	      // then skipped.
	      if( forwardToRESTHandler( request, response ) ) return;
	
	      try {
	        
	    	  chain.doFilter(wrappedRequest, response);
	      } catch (UnauthorizedException e) {
	    	  rethrowUnauthorizedException( e );
	      } catch (WebApplicationException e) {
	    	  
	    	  bubbleIfUnauthorized( e );
	    	  
	    	  String message = e.getLocalizedMessage();
	    	  // Defaults to 500 when the exception carries no response. Otherwise its status is
	    	  // used and prefixed, e.g. status 403 with message "denied" logs "403: denied" and
	    	  // sends 403.
	    	  int status = 500;
	    	  
	    	  if (e.getResponse() != null) {
	    		  status = e.getResponse().getStatus();
	    		  message = status + ": " + message; //$NON-NLS-1$
	    	  }
	    	  
	    	  LOGGER.error(message, e);
	    	  
	    	  if (!httpResponse.isCommitted()) {
	    		  httpResponse.sendError(status);
	    	  }

	        } catch (RestException e) 
	        {
	        	
	        	bubbleIfUnauthorized( e );

	        	// A RestException whose message starts with "404: Not Found" becomes a plain-text
	        	// 404 with a localized body; anything else is logged and sent as 500.
	        	if( !httpResponse.isCommitted() && 
	        		 e.getMessage() != null && e.getMessage().startsWith( "404: Not Found" )){
	        		httpResponse.setStatus( 404 );
	        		httpResponse.setContentType( "text/plain" );
	        		httpResponse.setCharacterEncoding("UTF-8");
	        		httpResponse.getOutputStream().print(Messages.getString("RequestFilter.HPResourceNotFound"));
	        	} else {
	        		LOGGER.error(e.getMessage(), e);
	        		if( !httpResponse.isCommitted() ){
	        			httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	        		}
	        	}
			
	        } catch (IOException e) 
	        {

	        	// IOException, ServletException and RuntimeException are rethrown after logging,
	        	// unless an UnauthorizedException is found first.
	        	bubbleIfUnauthorized( e );
	        	
	        	LOGGER.error(e);
	        	throw e;
	        	
	        } catch (ServletException e) 
	        {

	        	bubbleIfUnauthorized( e );
	        	
	    		LOGGER.error(e);
	    		throw e;
	        	
	        } catch (RuntimeException e) 
	        {

	        	bubbleIfUnauthorized( e );
	        	
	    		LOGGER.error(e);
	    		throw e;
	        	
	        } catch (Exception e) 
	        {

	        	// Any remaining checked exception is not rethrown; it is logged and answered with
	        	// 500 when the response is still uncommitted.
	        	bubbleIfUnauthorized( e );
	        	
	      		LOGGER.error(e);
	      		if( !httpResponse.isCommitted() ){
	      			httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	      		}
	        	
	        }
	      
	    } else {
	      // Non-HTTP requests pass through untouched.
	      chain.doFilter(request, response);
	    }
	  }

	/**
	 * Handle an exception to see if it has been caused an original UnauthorizedException. If so, bubble
	 * it up.
	 */
	protected void bubbleIfUnauthorized( Exception e ) {
		
		// Looks only one level deep: either the direct cause is an UnauthorizedException, or the
		// exception itself is a ClientAuthenticationException, which gets wrapped. Otherwise it
		// returns normally and the caller's own handling continues.
		LOGGER.debug( "Unauthorized exception nested in " + e.getClass().getCanonicalName(), e );
		
		if( e.getCause() instanceof UnauthorizedException ){
			rethrowUnauthorizedException((UnauthorizedException) e.getCause());
		}
		else if( e instanceof ClientAuthenticationException ){
			// This can be thrown when a session token expires and needs to be re-created with
			// the authenticate REST call. The execute call on the service tries to authenticate
			// behind the scenes and gets an authentication exception, but the authenticate call
			// failed becase of an expired LWSSO token, so an UnauthorizedException was thrown
			rethrowUnauthorizedException( new UnauthorizedException( e.getMessage(), e ) );
		}
	}

	/**
	 * Bubble up an original unauthorized exception thrown during a service call so that
	 * the OAuthFilter can reset the current session.
	 */
	protected void rethrowUnauthorizedException(UnauthorizedException e) {
		// Always throws. UnauthorizedException is unchecked here, since no throws clause is
		// declared.
		LOGGER.debug("Caught unauthorized exceptioin in request filter. Rethrowing to be handled by OAuth filter.", e );
		throw e;
	}
	
	/**
	 * Besides the HTTPS setup, builds the forwarding map that doFilter depends on.
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
			
		ProtocolSocketFactory acceptAllCertsSSLSocketFactory = new EasySSLProtocolSocketFactory();
		Protocol.registerProtocol("https", new Protocol("https", acceptAllCertsSSLSocketFactory, 443));
		
		HostnameVerifier hv = new HostnameVerifier() {
			public boolean verify(String urlHostname, SSLSession sslSession) {
				return true;
			}
		};
		
		SSLContext context = SSLContextUtil.createSSLContext(EasySSLProtocolSocketFactory.getTrustManager());

		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier(hv);
		
		forwardableToREST = new Hashtable<String, String>();
		forwardableToREST.put( "/rootservices", "/rest/rootservices" );
		forwardableToREST.put( "/scr", "/rest/scr" );
		forwardableToREST.put( "/about", "/rest/help/about");
	}
 
	/**
	 * Returns true after forwarding when the request URI equals the context path plus a key, with
	 * or without a trailing slash. Example: with context "/hpqm", URI "/hpqm/scr/" is forwarded to
	 * "/rest/scr", while "/hpqm/scr/x" matches nothing and returns false.
	 */
	private boolean forwardToRESTHandler( ServletRequest request, ServletResponse response ) throws ServletException, IOException{
		HttpServletRequest hreq = (HttpServletRequest) request;
		Iterator<String> it = forwardableToREST.keySet().iterator();
		boolean forwardable = false;
		String newDest = null;
		
		while( it.hasNext() ){
			String forwardableDest = it.next();
			String origDest = hreq.getRequestURI();
			String matchDest = hreq.getContextPath() + forwardableDest;

			if( LOGGER.isTraceEnabled() ){
				LOGGER.trace( "Comparing request " + origDest + " with forwardable destination " + matchDest );
			}
			
			if( origDest.equals( matchDest ) || origDest.equals( matchDest + "/" ) ){
				forwardable = true;
				newDest = forwardableToREST.get( forwardableDest );
				LOGGER.debug( "Forwarding request to " + newDest );
				break;
			}
		}
		
		if( !forwardable ) return false;
		
		request.getRequestDispatcher( newDest ).forward( request, response );
		return true;
	}
	
}
