package net.mellalor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: Android brings up the app and SdkActivity from the manifest, then this
 * does what the Unity game's scripts do. Run with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        Robolectric.buildActivity(SdkActivity.class).setup();

        System.out.println("GetAllSdk() -> " + SDK.GetAllSdk());
        SDK.Init("GameReceiver", "["
                + "{\"sdkNm\":\"Google\",\"clientId\":\"example.apps.googleusercontent.com\",\"PUBLIC_KEY\":\"\"},"
                + "{\"sdkNm\":\"OneStore\",\"clientId\":\"c\",\"clientSecret\":\"s\",\"licenseKey\":\"k\"},"
                + "{\"sdkNm\":\"Naver\",\"clientId\":\"id\",\"clientSecret\":\"secret\",\"cafeId\":28},"
                + "\"IGAW\"]");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Login(Google) -> " + SDK.Login(SDK.getSdkId("Google"), ""));
        System.out.println("Invoke(Naver, getAndroidVersion) -> " + SDK.Invoke(SDK.getSdkId("Naver"), "getAndroidVersion", ""));
    }
}
