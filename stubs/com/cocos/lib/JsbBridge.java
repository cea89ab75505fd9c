/*
 * Joins name and data with one space in the log.
 */
package com.cocos.lib;

import android.util.Log;

/**
 * Stand-in for the Cocos engine's bridge to the game's scripts; the engine is not rebuilt here.
 * It only logs each message under the tag "JsbBridge", so a person or a test sees what the script
 * would receive.
 */
public class JsbBridge {
    public static void sendToScript(String name, String data) {
        Log.i("JsbBridge", name + " " + data);
    }
}
