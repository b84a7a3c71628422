package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's player, which a Unity game brings (a whole engine, not rebuilt): the
 * current activity, and the messages sent to the game's objects, logged and kept in order.
 */
public class UnityPlayer {
    public static Activity currentActivity;
    /** Each message as "gameObject method message". */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.d("Unity", gameObject + "." + method + "(" + message + ")");
        messages.add(gameObject + " " + method + " " + message);
    }
}
