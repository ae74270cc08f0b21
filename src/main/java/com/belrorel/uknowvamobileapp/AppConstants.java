/*
 * Shared static values: the name used both as log tag and as preference store name, preference
 * keys, a server unregister path, notification color and vibration pattern, and a buffer size of
 * 1024*1024 = 1 MB. None are final, so an assignment anywhere changes them app-wide.
 */
package com.belrorel.uknowvamobileapp;

import android.graphics.Color;

public class AppConstants {
    public static String protocol = "http" ;
    public static String logTag = "UknowvaAppTag" ;
    public static String appName = "UknowvaApp" ;
    public static int maxBufferSize = 1024*1024;
    public static String userIdSentKey = "userIDSentToServer" ;
    public static long[] vibratePattern = {1000, 1000} ;
    public static String brandName = "Intranet" ;
    public static int notificationColor = Color.BLUE ;
    public static String userIdKey = "userID" ;

    public static String splashFlagKey = "SplashFlag" ;
    public static String emailIdKey = "emaidID" ;
    public static  String setMarker = "SET" ;
    public static String unregisterPath = "/plugins/user/appnotifications/unregister.php" ;

    public static String gcmSubscriptionKey = "GCM_SUBSCRIPTION" ;
    public static String encodedKey = "YXBwTm90aWZpY2F0aW9uSGVscGVy" ;
}
