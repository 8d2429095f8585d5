/*
 * Wraps a servlet request so that header lookups can hide the Authorization header and replace the
 * Content-Type and Accept values. The caller wraps the real request and sets these options through
 * the setters; every lookup reads them when it is called, so later changes take effect right away.
 * Header names are matched case-insensitively through toLowerCase, and a null or empty override
 * leaves the wrapped header as it is. toString writes the method, the URL and every header that
 * the wrapped view shows.
 */
package com.ibm.oslc.qm.adapter.hpqc.services;

import com.ibm.oslc.qm.adapter.hpqc.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class WrappedRequest extends HttpServletRequestWrapper
{
    /**
     * When true, single lookups of Authorization return null and multi-value lookups return an
     * empty enumeration.
     */
    private boolean removeAuthorization;
    /**
     * Non-empty value replaces Content-Type in getHeader and getContentType.
     */
    private String overrideContentType;
    /**
     * Non-empty value replaces Accept in getHeader and getHeaders.
     */
    private String overrideAccept;

    public WrappedRequest(HttpServletRequest request)
    {
        super(request);
    }

    @Override
    public String getHeader(String name)
    {
        // Hiding is checked first, so Authorization stays hidden whatever the other overrides
        // hold.
        if(removeAuthorization)
        {
            if(!Utils.isEmpty(name) && name.toLowerCase().equals("authorization"))
            {
                return null;
            }
        }

        if(!Utils.isEmpty(overrideContentType))
        {
            if(name.toLowerCase().equals("content-type"))
            {
                return overrideContentType;
            }
        }

        if(!Utils.isEmpty(overrideAccept))
        {
            if(name.toLowerCase().equals("accept"))
            {
                return overrideAccept;
            }
        }

        // Any header not hidden or overridden comes from the wrapped request.
        return super.getHeader(name);
    }

    @Override
    public Enumeration<String> getHeaders(String name)
    {
        // A hidden Authorization yields an empty enumeration rather than null.
        if(removeAuthorization)
        {
            if(!Utils.isEmpty(name) && name.toLowerCase().equals("authorization"))
            {
                return Collections.enumeration(Collections.EMPTY_LIST);
            }
        }

        // Multi-value lookups override only Accept, as a single-element enumeration holding the
        // override value.
        if(!Utils.isEmpty(overrideAccept))
        {
            if(name.toLowerCase().equals("accept"))
            {
                List<String> list = new ArrayList<String>();
                list.add(overrideAccept);
                return Collections.enumeration(list);
            }
        }

        return super.getHeaders(name);
    }

    @Override
    public Enumeration<String> getHeaderNames()
    {
        // When Authorization is hidden, the names are copied into a new list without it; otherwise
        // the wrapped enumeration is returned as it is.
        Enumeration<String> sup = super.getHeaderNames();

        if(removeAuthorization)
        {
            List<String> ret = new ArrayList<String>();

            while(sup.hasMoreElements())
            {
                String name = sup.nextElement();
                if(!Utils.isEmpty(name) && name.toLowerCase().equals("authorization"))
                {
                    if(!Utils.isEmpty(overrideAccept))
                    {
                        if(name.toLowerCase().equals("accept"))
                        {
                            List<String> list = new ArrayList<String>();
                            list.add(overrideAccept);
                            return Collections.enumeration(list);
                        }
                    }
                }
                else
                {
                    ret.add(name);
                }
            }
            // Overridden headers are listed only when the wrapped request already has them; the
            // overrides add no names.
            sup = Collections.enumeration(ret);
        }
        return sup;
    }

    @Override
    public String getContentType()
    {
        // Code that calls getContentType instead of getHeader also sees the override.
        if(!Utils.isEmpty(overrideContentType))
        {
            return overrideContentType;
        }
        return super.getContentType();
    }

    public boolean isRemoveAuthorization()
    {
        return removeAuthorization;
    }

    public void setRemoveAuthorization(boolean removeAuthorization)
    {
        this.removeAuthorization = removeAuthorization;
    }

    public String getOverrideContentType()
    {
        return overrideContentType;
    }

    public void setOverrideContentType(String orverrideContentType)
    {
        this.overrideContentType = orverrideContentType;
    }

    public String getOverrideAccept()
    {
        return overrideAccept;
    }

    public void setOverrideAccept(String overrideAccept)
    {
        this.overrideAccept = overrideAccept;
    }

    @Override
    public String toString()
    {
        // Goes through this.getHeaderNames and this.getHeader, so the text shows the wrapped view:
        // Authorization left out when hidden, overrides in place, and one value per header name.
        StringBuffer sb = new StringBuffer();

        sb.append(getMethod() + " " + getRequestURL() + "\n");

        Enumeration<?> headers = this.getHeaderNames();

        while(headers.hasMoreElements())
        {
            String header = headers.nextElement().toString();
            sb.append(header + ":" + this.getHeader(header) + "\n");
        }

        return sb.toString();
    }
}
