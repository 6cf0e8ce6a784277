/*
 * Checked exception with message "Timeout" for a request without reply.
 */
package de.eq3.tools.liblandevice.async.impl.exception;

public class NoReplyException extends Exception
{
	public NoReplyException()
	{
		super("Timeout");
	}
}
