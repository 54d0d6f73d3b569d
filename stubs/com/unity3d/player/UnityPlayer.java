/*
 * Stand-in for the Unity engine's player class, which the Unity game supplies at run time.
 * It keeps the current activity and prints each message that would reach the game's scripts.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String receiver, String method, String data) {
        System.out.println("UnitySendMessage " + receiver + "." + method + " " + data);
    }
}
