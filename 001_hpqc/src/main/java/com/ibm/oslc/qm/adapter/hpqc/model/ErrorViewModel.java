package com.ibm.oslc.qm.adapter.hpqc.model;

/**
 * View model of the error pages: the message to show, with the project navigation bar when it was initialised.
 */
public class ErrorViewModel extends ProjectContextViewModel
{
	/**
	 * The text shown as the error; null until setMessage is called.
	 */
	private String message;

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
}
