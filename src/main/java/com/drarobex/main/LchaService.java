package com.drarobex.main;

import android.net.VpnService;

import java.net.InetAddress;

/** The VPN service. */
public class LchaService extends VpnService {

    /** Where DNS queries go unless the request names its own server. */
    public static InetAddress fallbackDns;
    /** -1 unknown, 1 on the network type 3, 2 on any other. */
    public static int networkState = -1;

    public void stop() {
        stopSelf();
    }
}
