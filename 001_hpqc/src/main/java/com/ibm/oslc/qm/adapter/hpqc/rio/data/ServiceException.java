/*
 * Servlet exception that also carries a status code, which getStatus reports; constructors that
 * take no status leave it at 500.
 */
package com.ibm.oslc.qm.adapter.hpqc.rio.data;

import javax.servlet.ServletException;

public class ServiceException extends ServletException
{
    private static final long serialVersionUID = -4695857098965707720L;

    private int status = 500;

    public int getStatus()
    {
        return status;
    }

    public ServiceException(Exception e)
    {
        super(e);
    }

    /**
     * Sets only the status; message and cause stay null.
     */
    public ServiceException(int status)
    {
        this.status = status;
    }

    public ServiceException(int status, String msg)
    {
        super(msg);
        this.status = status;
    }

    public ServiceException(int status, Exception e)
    {
        super(e);
        this.status = status;
    }

    public ServiceException(String msg)
    {
        super(msg);
    }

}
