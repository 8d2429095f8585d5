/*
 * Checked exception created either from a message or by wrapping another exception as its cause.
 */
package com.ibm.oslc.qm.adapter.hpqc.rio.data;

public class ServerException extends Exception
{

	private static final long	serialVersionUID	= -572775993441251275L;

	public ServerException(String string)
	{
		super(string);
	}

	public ServerException(Exception e)
	{
		super(e);
	}
}
