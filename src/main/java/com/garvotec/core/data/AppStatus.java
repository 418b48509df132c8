package com.garvotec.core.data;

/**
 * The newest version the update check found: number, description and download address.
 */
public class AppStatus {
    public static String latestVersion = null;
    public static String versionInfo = null;
    public static String downloadUrl = null;
}
