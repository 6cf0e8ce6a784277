/*
 * Final AsyncResponse, using the raw type, whose outcome depends only on whether a throwable was
 * supplied; it never carries a result.
 */
package de.eq3.tools.liblandevice.async.impl.response;

import de.eq3.tools.liblandevice.async.AsyncResponse;

public class AsyncInitResponse implements AsyncResponse
{
	private final Throwable throwable;

	/**
	 * Success case: succeeded() is true and cause() is null.
	 */
	public AsyncInitResponse()
	{
		this.throwable = null;
	}

	/**
	 * Failure case when given a non-null throwable; passing null yields a success response, just
	 * like the no-argument constructor.
	 */
	public AsyncInitResponse(final Throwable throwable)
	{
		this.throwable = throwable;
	}

	/**
	 * @see de.eq3.tools.liblandevice.async.AsyncResponse#succeeded()
	 */
	@Override
	public boolean succeeded()
	{
		return throwable == null;
	}

	/**
	 * @see de.eq3.tools.liblandevice.async.AsyncResponse#failed()
	 */
	@Override
	public boolean failed()
	{
		return throwable != null;
	}

	/**
	 * @see de.eq3.tools.liblandevice.async.AsyncResponse#result()
	 */
	@Override
	public Object result()
	{
		return null;
	}

	/**
	 * @see de.eq3.tools.liblandevice.async.AsyncResponse#cause()
	 */
	@Override
	public Throwable cause()
	{
		return throwable;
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
