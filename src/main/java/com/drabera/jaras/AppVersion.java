package com.drabera.jaras;

/**
 * Version data of the app, read from the package manifest or from the server's version file.
 */
public class AppVersion {
    public int VersionCode;
    public String VersionName;
    public String DownloadLink = "";
    public String PageLink = "";
}
