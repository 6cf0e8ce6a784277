/*
 * Maps each UDP request opcode to the single byte that carries it, in both directions: toByte
 * gives the byte for a constant, fromByte finds the constant for a byte, and equals(byte) compares
 * a constant against a raw byte.
 */
package de.eq3.tools.liblandevice.utils;

/**
 * represents the opcodes valid for the UDP protocol
 */
public enum UdpOpcode {

	Identify((byte) 0x49),
	GetConfig((byte) 0x63),
	SetConfig((byte) 0x43),
	GetNetworkAddress((byte) 0x6E),
	Reboot((byte) 0x52),
	EnterBootloader((byte) 0x42),
	EnterApplication((byte) 0x41),
	InitUpdate((byte) 0x55),
	WriteUpdate((byte) 0x57),
	GetTestStatus((byte) 0x74),
	SetTestStatus((byte) 0x54),
	Crypt((byte) 0x2A),
	FactoryReset((byte) 0x46),
	InitKeyExchange((byte) 0x4B),
	KeyExchange((byte) 0x45),
	ProductionTest((byte) 0x50),
	GetDeviceSpecificConfigStructure((byte) 0x73),
	GetDeviceSpecificConfig((byte) 0x64),
	SetDeviceSpecificConfig((byte) 0x44);

	private byte opcode;

	private UdpOpcode(byte opcode) {
		this.opcode = opcode;
	}

	public byte toByte() {
		return this.opcode;
	}

	/**
	 * Overloads Object.equals rather than overriding it, because the parameter is a byte;
	 * equals(Object) keeps the default enum behaviour.
	 */
	public boolean equals(byte value) {
		return this.opcode == value;
	}

	/**
	 * Each case must list the same byte as its constant above, and a new constant needs its own
	 * case here, or fromByte will not find it.
	 */
	public static UdpOpcode fromByte(byte opcode) {
		switch (opcode) {
			case (byte) 0x49:
				return Identify;
			case (byte) 0x63:
				return GetConfig;
			case (byte) 0x43:
				return SetConfig;
			case (byte) 0x6E:
				return GetNetworkAddress;
			case (byte) 0x52:
				return Reboot;
			case (byte) 0x42:
				return EnterBootloader;
			case (byte) 0x41:
				return EnterApplication;
			case (byte) 0x55:
				return InitUpdate;
			case (byte) 0x57:
				return WriteUpdate;
			case (byte) 0x74:
				return GetTestStatus;
			case (byte) 0x54:
				return SetTestStatus;
			case (byte) 0x2A:
				return Crypt;
			case (byte) 0x46:
				return FactoryReset;
			case (byte) 0x4B:
				return InitKeyExchange;
			case (byte) 0x45:
				return KeyExchange;
			case (byte) 0x50:
				return ProductionTest;
			case (byte) 0x73:
				return GetDeviceSpecificConfigStructure;
			case (byte) 0x64:
				return GetDeviceSpecificConfig;
			case (byte) 0x44:
				return SetDeviceSpecificConfig;
			default:
				break;
		}

		// A byte with no matching constant gives null, so callers must check the result.
		return null;
	}

}
