/*
 * Holds a device's IP settings: five addresses, DHCP and AutoIP flags, encryption flags, a DNS
 * name and its maximum length. The byte-array constructor parses a fixed layout of five four-byte
 * addresses followed by flag, length and name fields. toBytes writes a similar but shorter layout
 * back. The other constructors create an empty or copied configuration, which is adjusted through
 * the setters.
 */
package de.eq3.tools.liblandevice.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class IPConfiguration
{
	private InetAddress ipAddress;
	private InetAddress netmask;
	private InetAddress defaultGateway;
	private InetAddress primaryDNS;
	private InetAddress secondaryDNS;
	private boolean dhcpEnabled;
	private boolean autoIpEnabled;
	private boolean cryptEnabled;
	private boolean defaultCrypt;
	private int maxAllowedDNSNameLength;
	private String dnsName;

	/**
	 * The addresses and dnsName stay null, so toBytes fails on this object until they are set.
	 */
	public IPConfiguration()
	{
		dhcpEnabled = false;
		autoIpEnabled = false;
		cryptEnabled = false;
		defaultCrypt = false;
		maxAllowedDNSNameLength = 0;
	}

	public IPConfiguration(byte[] configurationData) throws UnknownHostException, IndexOutOfBoundsException
	{
		// Offsets 0, 4, 8, 12 and 16 hold the IP, gateway, netmask, primary DNS and secondary DNS,
		// four bytes each; the gateway comes before the netmask.
		ipAddress = InetAddress.getByAddress(ByteArrayUtils.readBytes(configurationData, 0, 4));
		defaultGateway = InetAddress.getByAddress(ByteArrayUtils.readBytes(configurationData, 4, 4));
		netmask = InetAddress.getByAddress(ByteArrayUtils.readBytes(configurationData, 8, 4));
		primaryDNS = InetAddress.getByAddress(ByteArrayUtils.readBytes(configurationData, 12, 4));
		secondaryDNS = InetAddress.getByAddress(ByteArrayUtils.readBytes(configurationData, 16, 4));

		byte ipflags = configurationData[20];
		// Bit 0 is DHCP and bit 1 is AutoIP, so a flag byte of 3 enables both.
		dhcpEnabled = (ipflags & 0x01) != 0;
		autoIpEnabled = (ipflags & 0x02) != 0;

		byte cryptflags = configurationData[21];
		cryptEnabled = (cryptflags & 0x01) != 0;
		// Inverted: defaultCrypt is true when bit 1 is clear, so 0x01 gives encryption on and
		// defaultCrypt true.
		defaultCrypt = (cryptflags & 0x02) == 0;

		// Read as a signed byte, so the stored length ranges from -128 to 127.
		maxAllowedDNSNameLength = configurationData[22];
		
		// The name starts at offset 23, right after the length byte.
		dnsName = ByteArrayUtils.readString(configurationData, 23);
	}

	/**
	 * Copies every field; the address objects are shared with the source.
	 */
	public IPConfiguration(IPConfiguration other)
	{
		this.ipAddress = other.ipAddress;
		this.defaultGateway = other.defaultGateway;
		this.netmask = other.netmask;
		this.primaryDNS = other.primaryDNS;
		this.secondaryDNS = other.secondaryDNS;
		this.dhcpEnabled = other.dhcpEnabled;
		this.autoIpEnabled = other.autoIpEnabled;
		this.cryptEnabled = other.cryptEnabled;
		this.defaultCrypt = other.defaultCrypt;
		this.maxAllowedDNSNameLength = other.maxAllowedDNSNameLength;
		this.dnsName = other.dnsName;
	}
	
	public InetAddress getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(InetAddress ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public InetAddress getNetmask()
	{
		return netmask;
	}

	public void setNetmask(InetAddress netmask)
	{
		this.netmask = netmask;
	}

	public InetAddress getDefaultGateway()
	{
		return defaultGateway;
	}

	public void setDefaultGateway(InetAddress defaultGateway)
	{
		this.defaultGateway = defaultGateway;
	}

	public InetAddress getPrimaryDNS()
	{
		return primaryDNS;
	}

	public void setPrimaryDNS(InetAddress primaryDNS)
	{
		this.primaryDNS = primaryDNS;
	}

	public InetAddress getSecondaryDNS()
	{
		return secondaryDNS;
	}

	public void setSecondaryDNS(InetAddress secondaryDNS)
	{
		this.secondaryDNS = secondaryDNS;
	}

	public boolean isDhcpEnabled()
	{
		return dhcpEnabled;
	}

	public void setDhcpEnabled(boolean dhcpEnabled)
	{
		this.dhcpEnabled = dhcpEnabled;
	}

	public boolean isAutoIpEnabled()
	{
		return autoIpEnabled;
	}

	public void setAutoIpEnabled(boolean autoIpEnabled)
	{
		this.autoIpEnabled = autoIpEnabled;
	}

	public boolean isCryptEnabled()
	{
		return cryptEnabled;
	}

	public void setCryptEnabled(boolean cryptEnabled)
	{
		this.cryptEnabled = cryptEnabled;
	}

	public boolean isDefaultCrypt()
	{
		return defaultCrypt;
	}

	public void setDefaultCrypt(boolean defaultCrypt)
	{
		this.defaultCrypt = defaultCrypt;
	}

	public int getMaxAllowedDNSNameLength()
	{
		return maxAllowedDNSNameLength;
	}

	public void setMaxAllowedDNSNameLength(int maxAllowedDNSNameLength)
	{
		this.maxAllowedDNSNameLength = maxAllowedDNSNameLength;
	}

	public String getDnsName()
	{
		return dnsName;
	}

	public void setDnsName(String dnsName)
	{
		this.dnsName = dnsName;
	}
	
	public byte[] toBytes()
	{
		// Holds the 22 fixed bytes plus the name and its terminator, so a name longer than 41
		// bytes overflows the buffer.
		ByteBuffer byteBuffer = ByteBuffer.allocate(64);
		// Same address order as the parser, gateway before netmask; every address and dnsName must
		// be non-null.
		byteBuffer.put(ipAddress.getAddress());
		byteBuffer.put(defaultGateway.getAddress());
		byteBuffer.put(netmask.getAddress());
		byteBuffer.put(primaryDNS.getAddress());
		byteBuffer.put(secondaryDNS.getAddress());
		
		byte ipflag = 0;
		// Sum of 1 for DHCP and 2 for AutoIP, matching the bits the parser reads.
		if (dhcpEnabled)
			ipflag++;
		if (autoIpEnabled)
			ipflag += 2;
		byteBuffer.put(ipflag);
		
		// Only bit 0 is written, so defaultCrypt is not stored and bit 1 stays clear, which parses
		// back as defaultCrypt true.
		if (cryptEnabled)
		{
			byteBuffer.put((byte)1);
		}
		else
		{
			byteBuffer.put((byte)0);
		}
		
		// No max-length byte is written, so the name, in the platform default charset, begins at
		// offset 22, whereas the parsed layout has it at 23.
		byteBuffer.put(dnsName.getBytes());
		byteBuffer.put((byte)0);
		
		// Trims the result to the bytes written; for example, the name "abc" gives 22 + 3 + 1 = 26
		// bytes.
		int position = byteBuffer.position();
		byteBuffer.position(0);
		byte[] result = new byte[position];
		byteBuffer.get(result);
		
		return result;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("IP Configuration\n");
		sb.append("---------------------------\n");
		sb.append("IP Address:          ");
		sb.append(ipAddress);
		sb.append("\n");
		sb.append("Netmask:             ");
		sb.append(netmask);
		sb.append("\n");
		sb.append("Default Gateway:     ");
		sb.append(defaultGateway);
		sb.append("\n");
		sb.append("Primary DNS:         ");
		sb.append(primaryDNS);
		sb.append("\n");
		sb.append("Secondary DNS:       ");
		sb.append(secondaryDNS);
		sb.append("\n");
		sb.append("Uses DHCP:           ");
		sb.append(dhcpEnabled);
		sb.append("\n");
		sb.append("Uses AutoIP:         ");
		sb.append(autoIpEnabled);
		sb.append("\n");
		sb.append("Uses Encryption:     ");
		sb.append(cryptEnabled);
		sb.append("\n");
		sb.append("Default Encryption:  ");
		sb.append(defaultCrypt);
		sb.append("\n");
		sb.append("DNS-Name max length: ");
		sb.append(maxAllowedDNSNameLength);
		sb.append("\n");
		sb.append("DNS-Name:            ");
		sb.append(dnsName);
		sb.append("\n");
		sb.append("---------------------------\n");

		return sb.toString();
	}
}
