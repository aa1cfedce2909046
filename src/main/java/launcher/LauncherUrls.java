package launcher;

import app.util2.PreferenceUtils;

import com.obrolio.ObrolioLauncherApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * The URLs of the backend ("MyConfig" API: api/ag/..., api/ping, api/attachment/...) and of the SSO
 * server (login.json, user.json, ...).
 *
 * The base URLs are settings, read on every call: the preference PREF_KEY_BACKEND_URL /
 * PREF_KEY_SSO_URL when set, else the system property obrolio.backend.url / obrolio.sso.url, else
 * a server on this machine's loopback (https://127.0.0.1/ and https://127.0.0.1/sso/, where the
 * stand-ins in stubs/ answer). The environment ("release" unless PREF_KEY_ENVIRONMENT or the system
 * property obrolio.environment names another) decides isEnabled.
 */
public final class LauncherUrls {

    public static final String PREF_KEY_BACKEND_URL = "PREF_KEY_BACKEND_URL";
    public static final String PREF_KEY_SSO_URL = "PREF_KEY_SSO_URL";
    public static final String PREF_KEY_ENVIRONMENT = "PREF_KEY_ENVIRONMENT";

    public static final String PROPERTY_BACKEND_URL = "obrolio.backend.url";
    public static final String PROPERTY_SSO_URL = "obrolio.sso.url";
    public static final String PROPERTY_ENVIRONMENT = "obrolio.environment";

    public static final String DEFAULT_BACKEND_URL = "https://127.0.0.1/";
    public static final String DEFAULT_SSO_URL = "https://127.0.0.1/sso/";

    public static final String RELEASE = "release";

    /**
     * The environments by name; "release" always gives the URLs the settings hold now.
     */
    public static final Map<String, EnvironmentUrl> myUrls = new HashMap<String, EnvironmentUrl>() {
        @Override
        public EnvironmentUrl get(Object key) {
            return RELEASE.equals(key) ? environment(RELEASE) : super.get(key);
        }
    };

    private LauncherUrls() {
    }

    /**
     * A backend URL: the base URL of the current environment followed by the path.
     */
    public static class ApiUrl {

        private final String url;

        ApiUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public String build() {
            return url;
        }

        @Override
        public String toString() {
            return url;
        }
    }

    static String setting(String prefKey, String property, String defaultValue) {
        if (ObrolioLauncherApplication.activeInstance != null) {
            String value = PreferenceUtils.getString(prefKey, null);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return System.getProperty(property, defaultValue);
    }

    public static String getEnvironment() {
        return setting(PREF_KEY_ENVIRONMENT, PROPERTY_ENVIRONMENT, RELEASE);
    }

    private static EnvironmentUrl environment(String name) {
        return new EnvironmentUrl(name, setting(PREF_KEY_BACKEND_URL, PROPERTY_BACKEND_URL, DEFAULT_BACKEND_URL),
                setting(PREF_KEY_SSO_URL, PROPERTY_SSO_URL, DEFAULT_SSO_URL));
    }

    private static EnvironmentUrl current() {
        return environment(getEnvironment());
    }

    /**
     * The backend URL for a path relative to the API root, e.g. "api/ping".
     */
    public static ApiUrl getMyConfig(String path) {
        return new ApiUrl(current().getBaseUrl() + path);
    }

    public static ApiUrl resolve(String path) {
        return getMyConfig(path);
    }

    /**
     * The SSO URL of a file, e.g. "login.json".
     */
    public static String getSsoUrl(String file) {
        return current().getSsoUrl() + file;
    }

    /**
     * True in the release (production) environment, where debugging aids such as breakpoints are
     * off.
     */
    public static boolean isEnabled() {
        return RELEASE.equals(current().getName());
    }
}
