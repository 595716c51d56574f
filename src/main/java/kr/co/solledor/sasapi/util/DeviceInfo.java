package kr.co.solledor.sasapi.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Addresses of this machine's first interface that is up and not a loopback.
 */
public class DeviceInfo {

	/**
	 * @return its IPv4 address, or 127.0.0.1 where there is none
	 */
	public static String getIP4() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback())
					continue;
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (addr instanceof Inet4Address)
						return addr.getHostAddress();
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}

		return "127.0.0.1";
	}

	/**
	 * @return its hardware address as "00-11-22-33-44-55", or "" where there is none
	 */
	public static String getMacAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				if (!ni.isUp() || ni.isLoopback() || mac == null || mac.length == 0)
					continue;
				StringBuilder sb = new StringBuilder();
				for (byte b : mac)
					sb.append(sb.length() == 0 ? "" : "-").append(String.format("%02X", b & 0xFF));
				return sb.toString();
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}

		return "";
	}
}
