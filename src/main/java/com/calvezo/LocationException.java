/*
 * Checked exception that carries a message and, through the second constructor, the underlying
 * cause.
 */
package com.calvezo;

/**
 * Reason given to promise.reject when setLocationOn cannot turn location on.
 */
public class LocationException extends Exception
{
	public LocationException(String message)
	{
		super(message);
	}

	public LocationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
