/*
 * Holds fixed release metadata as constants: version name and numeric code, the release feed and
 * website addresses, and a license contact. The class cannot be instantiated.
 */
package cz.calritor.vodapp;

public final class AppVersion {
    public static final String NAME = "0.15.0";
    public static final int CODE = 22;
    public static final String RELEASE_URL = "https://releases.example/app/latest.json";
    public static final String WEBSITE = "https://releases.example/app/";
    public static final String LICENSE_EMAIL = "license@releases.example";

    private AppVersion() {}
}
