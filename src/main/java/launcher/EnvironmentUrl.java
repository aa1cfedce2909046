package launcher;

/**
 * The server base URLs of one environment: the backend ("MyConfig" API) and the SSO server.
 * Both end with '/'.
 */
public class EnvironmentUrl {

    private final String name;
    private final String baseUrl;
    private final String ssoUrl;

    public EnvironmentUrl(String name, String baseUrl, String ssoUrl) {
        this.name = name;
        this.baseUrl = withSlash(baseUrl);
        this.ssoUrl = withSlash(ssoUrl);
    }

    private static String withSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }

    public String getName() {
        return name;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getSsoUrl() {
        return ssoUrl;
    }
}
