/*
 * Final, failed AsyncResponse for device results that carries an exception as its cause and no
 * device.
 */
package de.eq3.tools.liblandevice.async.impl.response;

import de.eq3.tools.liblandevice.async.AsyncResponse;
import de.eq3.tools.liblandevice.utils.UdpDevice;

public class AsyncExceptionResponse implements AsyncResponse<UdpDevice>
{
	private final Exception exception;

	/**
	 * Stores the exception as given for cause(); null is not rejected.
	 */
	public AsyncExceptionResponse(final Exception exception)
	{
		this.exception = exception;
	}

	/**
	 * @see de.eq3.tools.liblandevice.async.AsyncResponse#succeeded()
	 */
	@Override
	public boolean succeeded()
	{
		return false;
	}

	/**
	 * @see de.eq3.tools.liblandevice.async.AsyncResponse#failed()
	 */
	@Override
	public boolean failed()
	{
		return true;
	}

	/**
	 * @see de.eq3.tools.liblandevice.async.AsyncResponse#result()
	 */
	@Override
	public UdpDevice result()
	{
		// Always null; only cause() tells what went wrong.
		return null;
	}

	/**
	 * @see de.eq3.tools.liblandevice.async.AsyncResponse#cause()
	 */
	@Override
	public Exception cause()
	{
		return exception;
	}

	/**
	 * @see de.eq3.tools.liblandevice.async.AsyncResponse#finalResponse()
	 */
	@Override
	public boolean finalResponse()
	{
		// Final, unlike IntermediateAsyncResponse, whose finalResponse() returns false.
		return true;
	}

}
