package com.ibm.oslc.qm.adapter.hpqc.filter;

import com.ibm.oslc.qm.adapter.hpqc.persistence.HPConfiguration;
import com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceException;
import com.ibm.oslc.qm.adapter.hpqc.trs.TRSManager;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Forwards requests to the setup page until the adapter has been configured.
 */

public class SetupFilter implements Filter {
    private static final Logger LOGGER = Logger.getLogger(SetupFilter.class);
    /**
     * Static, so it is shared by every filter instance. compareAndSet lets exactly one request
     * start the TRS collectors, even under concurrent first requests.
     */
    private static final AtomicBoolean TRS_STARTED = new AtomicBoolean();

    public SetupFilter() {
        // empty constructor
    }

    @Override
    public void destroy() {
        // empty destroy
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
            throws IOException, ServletException {
		// Must run before any request parameter is read, or the servlet container ignores the
		// encoding.
		req.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
        if (HPConfiguration.getInstance().isConfigured()) {
			// The TRS collectors need the configured public URI: start them with the first configured request
			if (TRS_STARTED.compareAndSet(false, true)) {
				TRSManager.getInstance().start();
			}
			// The configuration has been set up, so continue.
			chain.doFilter(req, resp);
        } else {
            HttpServletRequest httpRequest = (HttpServletRequest) req;

            // pathInfo will have a / prefix
            String pathInfo = httpRequest.getPathInfo();

            // Only paths beginning with /help/ or /setup/ get through. A null path, or /setup
            // without the trailing slash, is forwarded like any other request.
            if (pathInfo != null && (pathInfo.startsWith("/help/") || pathInfo.startsWith("/setup/"))) //$NON-NLS-1$ //$NON-NLS-2$
            {
            	// The configuration is not set yet, but we are going to the help or setup pages.
            	// So show them without complaint.
                chain.doFilter(req, resp);
            } else {
                // the configuration properties have not been set, so
                // forward other requests to the setup page
                httpRequest.setAttribute("initialSetup", "true"); //$NON-NLS-1$ //$NON-NLS-2$
                // This is a server-side forward, so the client's URL stays unchanged while the
                // setup page is shown.
                httpRequest.getRequestDispatcher("/rest/setup").forward(req, resp); //$NON-NLS-1$
            }
        }
    }

    @Override
    public void init(FilterConfig fConfig) throws ServletException {
        // The admin check runs once, when the filter is initialised.
        checkAdmin();
    }

    /**
     * Check if one or more server administrator has been configured, and if not, attempt to add one
     * according to an admin user name passed in to a system property
     */
    private void checkAdmin(){
        if (!HPConfiguration.getInstance().hasAdmins()) {
            Properties systemProps = System.getProperties();
            String adminUser = systemProps.getProperty("hpqc.admin.user");
            // A missing or empty property adds no admin. A persistence failure is only logged and
            // does not stop init.
            if (adminUser != null && adminUser.length() > 0) {
                try {
                    HPConfiguration.getInstance().addAdmin(adminUser);
                } catch (PersistenceException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }
    }
}
