/*
 * Holds a MainActivity, a URL string and a NativeBridge together as one Callback object, and
 * declares no methods of its own.
 */
package com.zentania.app.ui;

import com.zentania.app.bridge.NativeBridge;

import callbacks.Callback;

public final class BridgeCallback implements Callback {
    public final MainActivity activity;
    public final String url;
    public final NativeBridge bridge;

    public BridgeCallback(MainActivity activity, String url, NativeBridge bridge) {
        this.activity = activity;
        this.url = url;
        this.bridge = bridge;
    }
}
