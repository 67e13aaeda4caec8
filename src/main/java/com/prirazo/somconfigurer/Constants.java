package com.prirazo.somconfigurer;

/**
 * Holds app-wide string keys and ids used by notifications and the foreground service.
 */
public class Constants {
    /**
     * Id of the notification channel. It is prefixed with the package name, like the intent action
     * below.
     */
    public static final String NOTIFICATION_CHANNEL = "com.prirazo.somconfigurer.Channel";
    /*
     * Notification intent action to disconnect the device.
     */
    public static final String INTENT_ACTION_DISCONNECT = "com.prirazo.somconfigurer.Disconnect";
    /*
     * Notification intent class to pass activity
     */
    public static final String INTENT_CLASS_MAIN_ACTIVITY = "com.prirazo.somconfigurer.BLEDeviceActivity";
    /*
     * Notification manager start service
     */
    public static final int NOTIFY_MANAGER_START_FOREGROUND_SERVICE = 1001;
    /*
     * Prevent instantiating the constants class
     */
    private Constants(){}
}
