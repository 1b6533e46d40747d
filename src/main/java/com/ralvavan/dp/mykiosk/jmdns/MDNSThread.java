package com.ralvavan.dp.mykiosk.jmdns;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.ralvavan.dp.mykiosk.webserver.WSHTTPService;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Announces the web server on the Wi-Fi network as an "_http._tcp.local." service (JmDNS), so
 * that browsers can discover it. The JmDNS work runs on an MDNSThread, off the caller's thread.
 * Each thread waits for the one started before it, so the calls take effect in the order they
 * were made.
 */
public class MDNSThread extends Thread {

    private static final String SERVICE_TYPE = "_http._tcp.local.";
    private static final String SERVICE_NAME = "MyKiosk";

    /** The last thread started, null until discovery is first enabled. */
    private static MDNSThread _lastThread;
    /** The registered announcement, null when nothing is registered. Used by one thread at a time. */
    private static JmDNS _jmdns;

    private MDNSThread _previousThread;
    /** The address to announce on, or null to stop announcing. */
    private InetAddress _address;
    private int _port;

    private MDNSThread(InetAddress address, int port) {
        super("MDNSThread");
        _address = address;
        _port = port;
    }

    /**
     * Announces the server's port on the device's Wi-Fi address. Without a Wi-Fi address, nothing
     * is announced.
     */
    public static void enableDiscovery(Context context) {
        InetAddress address = getWifiAddress(context);
        if (address != null) {
            startInOrder(new MDNSThread(address, WSHTTPService.getPort()));
        }
    }

    /**
     * Withdraws the announcement and closes JmDNS. Does nothing when nothing was announced.
     */
    public static synchronized void disableDiscovery(Context context) {
        if (_lastThread != null) {
            startInOrder(new MDNSThread(null, 0));
        }
    }

    private static synchronized void startInOrder(MDNSThread thread) {
        thread._previousThread = _lastThread;
        _lastThread = thread;
        thread.start();
    }

    /**
     * The address the Wi-Fi manager reports (an int in little-endian byte order), or null when
     * there is none (0).
     */
    private static InetAddress getWifiAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            return null;
        }
        byte[] bytes = new byte[] { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) };
        try {
            return InetAddress.getByAddress(bytes);
        } catch (IOException e) {
            Log.e("MDNSThread", "Bad Wi-Fi address: " + e.toString());
            return null;
        }
    }

    @Override
    public void run() {
        if (_previousThread != null) {
            try {
                _previousThread.join();
            } catch (InterruptedException e) {
                Log.w("MDNSThread", "Interrupted while waiting: " + e.toString());
            }
            _previousThread = null;
        }

        // Any earlier announcement is withdrawn first, so a new one replaces it.
        if (_jmdns != null) {
            _jmdns.unregisterAllServices();
            try {
                _jmdns.close();
            } catch (IOException e) {
                Log.e("MDNSThread", "Can't close JmDNS: " + e.toString());
            }
            _jmdns = null;
        }

        if (_address != null) {
            try {
                _jmdns = JmDNS.create(_address, SERVICE_NAME);
                _jmdns.registerService(ServiceInfo.create(SERVICE_TYPE, SERVICE_NAME, _port, "path=/"));
            } catch (IOException e) {
                Log.e("MDNSThread", "Can't announce the web server: " + e.toString());
            }
        }
    }
}
