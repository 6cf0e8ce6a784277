/*
 * Final, failed AsyncResponse that still returns the affected device as its result but has no
 * cause, unlike AsyncExceptionResponse, which has a cause and no result.
 */
package de.eq3.tools.liblandevice.async.impl.response;

import de.eq3.tools.liblandevice.async.AsyncResponse;
import de.eq3.tools.liblandevice.utils.UdpDevice;

public class FinalAsyncFailureResponse implements AsyncResponse<UdpDevice>
{
	private final UdpDevice udpDevice;

	public FinalAsyncFailureResponse(final UdpDevice udpDevice)
	{
		this.udpDevice = udpDevice;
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
		// Returns the device passed to the constructor even though the response is a failure.
		return udpDevice;
	}

	/**
	 * @see de.eq3.tools.liblandevice.async.AsyncResponse#cause()
	 */
	@Override
	public Throwable cause()
	{
		// Always null; the failure is signalled by failed() alone.
		return null;
	}

	/**
	 * @see de.eq3.tools.liblandevice.async.AsyncResponse#finalResponse()
	 */
	@Override
	public boolean finalResponse()
	{
		return true;
	}

}
