/*
 * Holds the data shown for one found access point as a mutable bean. The id is fixed at
 * construction. Type, versions, address and two flags can be changed through setters and start as
 * given, null or false.
 */
package de.eq3.ccu.hmip.accesspoint.http.service.internal;

/**
 * Ein gefundener Access Point, wie ihn die Seiten anzeigen.
 */
public class HttpAccessPoint
{
	/**
	 * HttpAccessPointComparator sorts access points by this id with String.compareTo, so the id
	 * must be non-null whenever a list of them is sorted.
	 */
	private final String id;
	private String type;
	private String version;
	private String availableVersion;
	private String ip;
	private boolean updating;
	private boolean needUdpUpdate;

	public HttpAccessPoint(final String aId, final String aType)
	{
		this.id = aId;
		this.type = aType;
	}

	public String getId()
	{
		return id;
	}

	public String getType()
	{
		return type;
	}

	public void setType(final String aType)
	{
		this.type = aType;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(final String aVersion)
	{
		this.version = aVersion;
	}

	public String getAvailableVersion()
	{
		return availableVersion;
	}

	public void setAvailableVersion(final String aAvailableVersion)
	{
		this.availableVersion = aAvailableVersion;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(final String aIp)
	{
		this.ip = aIp;
	}

	public boolean isUpdating()
	{
		return updating;
	}

	public void setUpdating(final boolean aUpdating)
	{
		this.updating = aUpdating;
	}

	public boolean isNeedUdpUpdate()
	{
		return needUdpUpdate;
	}

	public void setNeedUdpUpdate(final boolean aNeedUdpUpdate)
	{
		this.needUdpUpdate = aNeedUdpUpdate;
	}
}
