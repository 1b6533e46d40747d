/*
 * Helpers for the web server: finding the device's Wi-Fi IPv4 address as dotted text, packing four
 * bytes into a big-endian int, and reading a stream or raw resource into a UTF-8 string. The
 * address lookup compares each interface address, packed by byteArrayToInt, with the Wi-Fi int.
 * The resource reader hands its stream to convertStreamToString, which closes it.
 */
package com.ralvavan.dp.mykiosk.webserver;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class WSUtility {
	
	/**
	 * To get local Ip address
	 */
	public static String getWIFILocalIPv4Address(WifiManager wifiManager) {
		/* Get the IP of the wifi connection (tablet) */
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int thisIPInt = wifiInfo.getIpAddress();
		// Big-Endian or Little-Endian?
		int reversedIPInt = Integer.reverseBytes(thisIPInt);
		
		/*
		 * Look for the non-loopback IPv4 interface address matching the wifi address
		 */
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface nif = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = nif.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					int inetAddrInt = byteArrayToInt(inetAddress.getAddress(), 0);
					if (inetAddrInt == thisIPInt
							|| inetAddrInt == reversedIPInt) {
						if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
							return inetAddress.getHostAddress();
						}
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		// Reached when no interface address matches, or when the interface list could not be read.
		return null;
	}
	
	/**
	 * Utilities to transform byte array to int
	 */
	public final static int byteArrayToInt(byte [] b, int offset) {
		// A null array, or fewer than four bytes after offset, gives -1.
		if (b == null || b.length - offset < 4) return -1;
		int i = 0;
		i |= (b[0 + offset] & 0xFF) << 24;
		i |= (b[1 + offset] & 0xFF) << 16;
		i |= (b[2 + offset] & 0xFF) << 8;
		i |= (b[3 + offset] & 0xFF) << 0;
		return i;
	}
	
	/**
	 * String conversion from InputStream
	 */

	public static String convertStreamToString(InputStream is) {

        if (is != null) {
        	Writer writer = new StringWriter();
        	 
            char[] buffer = new char[1024];
            // A read failure stops the copy and the text read so far is still returned; the
            // finally block closes the stream whether or not reading succeeded.
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return writer.toString();
        } else {        
            // A null stream yields an empty string rather than null.
            return "";
        }
    }

	/**
	 * Helper methods to get an html string from Raw
	 */

	public static String openHTMLString(Context context, int resourceId)
	{
		return convertStreamToString(context.getResources().openRawResource(resourceId));
	}
}
