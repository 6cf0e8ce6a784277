/*
 * Kind of socket a received UDP response arrived on.
 */
package de.eq3.tools.liblandevice.async.impl;

public enum SocketType
{
	BROADCAST, MULTICAST, UNICAST;
}
