/*
 * Checked exception that wraps the underlying cause of a failed send.
 */
package de.eq3.tools.liblandevice.async.impl.exception;

public class SendFailedException extends Exception
{
	public SendFailedException(final Throwable exception)
	{
		super("Send failed.", exception);
	}
}
