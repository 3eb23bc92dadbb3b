package flipboard.model;

import flipboard.activities.ServerSettings;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;

import java.util.Map;

/**
 * One request of the app to its own servers (the API server or the ad server), as the request log
 * keeps it: where it went, when, its job id, and the status and body of the answer.
 */
public class RequestLogEntry {
    public String url;
    public long startTimeUTC;
    public String flJobId;
    public String httpMethod;
    /** The answer's JSON object, or what went wrong reading it. */
    public Map<String, Object> response;
    public int statusCode;
    public long responseSizeBytes;
    public boolean finished;

    /** True for a request to the API server or to the ad server, the servers the log is for. */
    public boolean isFlipboardApiRequest() {
        // Read on every call, so a changed base URL also reclassifies entries already logged.
        String base = FlipboardManager.getInstance().getSharedPreferences().getString(FlapClient.PREF_BASE_URL, null);
        if (base == null) {
            base = FlapClient.DEFAULT_BASE_URL;
        }
        // A plain prefix match on the URL string; a null url is never an API request.
        return url != null && (url.startsWith(base) || isAdApiRequest(url));
    }

    /** True for a request to the ad server (the `adserver_baseurl` setting, else the build's default). */
    public static boolean isAdApiRequest(String url) {
        // Falls back to the build's default only when the setting is absent.
        String base = FlipboardManager.getInstance().getSharedPreferences().getString(ServerSettings.KEY_AD_SERVER_BASE_URL, null);
        if (base == null) {
            base = ServerSettings.getDefaultAdServerUrl();
        }
        // A prefix match on the URL string; null gives false.
        return url != null && url.startsWith(base);
    }
}
