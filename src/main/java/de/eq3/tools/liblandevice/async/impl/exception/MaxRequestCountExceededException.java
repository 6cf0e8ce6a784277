/*
 * Checked exception raised when too many requests are pending in parallel.
 */
package de.eq3.tools.liblandevice.async.impl.exception;

public class MaxRequestCountExceededException extends Exception
{
	public MaxRequestCountExceededException()
	{
		super("Maximum number of parallel requests (128) exceeded.");
	}
}
