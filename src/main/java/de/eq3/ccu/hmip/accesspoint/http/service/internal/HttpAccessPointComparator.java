package de.eq3.ccu.hmip.accesspoint.http.service.internal;

import java.util.Comparator;

/**
 * Sortiert die gefundenen Access Points nach ihrer Id.
 */
public class HttpAccessPointComparator implements Comparator<HttpAccessPoint>
{
	@Override
	public int compare(final HttpAccessPoint aFirst, final HttpAccessPoint aSecond)
	{
		return aFirst.getId().compareTo(aSecond.getId());
	}
}
