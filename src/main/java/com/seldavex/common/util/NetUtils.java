/*
 * Finds a hardware address for this machine and formats it as a MAC string with LicenseUtils. It
 * tries the interface bound to the local host address first, then scans non-loopback interfaces in
 * enumeration order until one yields an address.
 */
package com.seldavex.common.util;

import com.seldavex.license.util.LicenseUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class NetUtils {

  public static String getMacAddress() throws SocketException, UnknownHostException {
    NetworkInterface local = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
    // getByInetAddress gives null when no interface holds that address.
    byte[] hardwareAddress = local == null ? null : local.getHardwareAddress();
    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
    // getHardwareAddress may itself return null, so the scan continues past such interfaces.
    while (hardwareAddress == null && interfaces.hasMoreElements()) {
      NetworkInterface item = interfaces.nextElement();
      if (!item.isLoopback()) {
        hardwareAddress = item.getHardwareAddress();
      }
    }
    if (hardwareAddress == null) {
      throw new SocketException("No network interface with a hardware address found.");
    }
    return LicenseUtils.convertByteArrayToMacAddress(hardwareAddress);
  }
}
