package app.callback;

/**
 * Receives the HTTP response code of a host check: onHostChecked for a plain check,
 * isFollowUpCheck for the check that follows a failed login.
 */
public interface HostCheckCallback {

    void onHostChecked(Integer serverResponseCode);

    void isFollowUpCheck(Integer serverResponseCode);
}
