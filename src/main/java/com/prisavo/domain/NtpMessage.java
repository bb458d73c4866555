package com.prisavo.domain;

import java.util.TimeZone;

/**
 * A 48-byte SNTP packet (RFC 4330). new NtpMessage() is a client request (version 3, mode 3)
 * carrying the local time as its transmit timestamp; NtpMessage(byte[]) reads a server reply.
 * Timestamps are seconds since 1900-01-01 with a 32-bit binary fraction.
 */
public class NtpMessage {
	/**
	 * Seconds from 1900-01-01 to 1970-01-01, the gap between the NTP and Java epochs.
	 */
	private static final long SECONDS_1900_TO_1970 = 2208988800L;

	private int leapIndicator = 0;
	private int version = 3;
	private int mode = 3;
	private int stratum = 0;
	private int pollInterval = 0;
	private int precision = 0;
	private long rootDelay = 0;
	private long rootDispersion = 0;
	private long referenceIdentifier = 0;
	private long referenceTimestamp = 0;
	private long originateTimestamp = 0;
	private long receiveTimestamp = 0;
	private long transmitTimestamp;

	public NtpMessage() {
		// Only the transmit timestamp is set. Per RFC 4330, the server copies it into its
		// originate field.
		transmitTimestamp = toNtp(System.currentTimeMillis());
	}

	/**
	 * array must hold at least 48 bytes, else read throws ArrayIndexOutOfBoundsException.
	 */
	public NtpMessage(byte[] array) {
		leapIndicator = (array[0] >> 6) & 0x3;
		version = (array[0] >> 3) & 0x7;
		mode = array[0] & 0x7;
		stratum = array[1] & 0xff;
		// Sign-extended, unlike stratum: a byte above 127 reads as negative.
		pollInterval = array[2];
		precision = array[3];
		rootDelay = read(array, 4, 4);
		rootDispersion = read(array, 8, 4);
		referenceIdentifier = read(array, 12, 4);
		referenceTimestamp = read(array, 16, 8);
		originateTimestamp = read(array, 24, 8);
		receiveTimestamp = read(array, 32, 8);
		// All 64 bits are kept, so the sign bit of the long may be set. getTimeByZone0 shifts with
		// >>> so the seconds stay unsigned.
		transmitTimestamp = read(array, 40, 8);
	}

	public byte[] toByteArray() {
		byte[] p = new byte[48];
		// Nothing masks the fields, so each must fit its bits (leap 0-3, version and mode 0-7).
		// The defaults give 0<<6 | 3<<3 | 3 = 0x1B.
		p[0] = (byte) (leapIndicator << 6 | version << 3 | mode);
		p[1] = (byte) stratum;
		p[2] = (byte) pollInterval;
		p[3] = (byte) precision;
		write(p, 4, 4, rootDelay);
		write(p, 8, 4, rootDispersion);
		write(p, 12, 4, referenceIdentifier);
		write(p, 16, 8, referenceTimestamp);
		write(p, 24, 8, originateTimestamp);
		write(p, 32, 8, receiveTimestamp);
		write(p, 40, 8, transmitTimestamp);
		return p;
	}

	/** The server's transmit time in UTC milliseconds since 1970. */
	public long getTimeByZone0() {
		long seconds = transmitTimestamp >>> 32;
		long fraction = transmitTimestamp & 0xffffffffL;
		// Example: seconds 2208988801 and fraction 0x80000000 give 1 * 1000 + 500 = 1500 ms.
		// fraction * 1000 stays below 2^42, so it cannot overflow.
		return (seconds - SECONDS_1900_TO_1970) * 1000 + (fraction * 1000 >>> 32);
	}

	/** The server's transmit time shifted by the default time zone's offset. */
	public long getTimeByCurZone() {
		long utc = getTimeByZone0();
		// getOffset takes the instant, so daylight saving in force at that time is included.
		return utc + TimeZone.getDefault().getOffset(utc);
	}

	private static long toNtp(long millis) {
		long seconds = millis / 1000 + SECONDS_1900_TO_1970;
		// Example: 1500 ms gives fraction (500 << 32) / 1000 = 0x80000000, half a second.
		long fraction = ((millis % 1000) << 32) / 1000;
		return seconds << 32 | fraction;
	}

	private static long read(byte[] a, int off, int len) {
		long v = 0;
		for (int i = 0; i < len; i++)
			v = v << 8 | (a[off + i] & 0xff);
		return v;
	}

	private static void write(byte[] a, int off, int len, long v) {
		// Big-endian: the lowest byte goes into the last position.
		for (int i = len - 1; i >= 0; i--, v >>>= 8)
			a[off + i] = (byte) v;
	}
}
