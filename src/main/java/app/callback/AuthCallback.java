package app.callback;

/**
 * Receives the result of a login, user or password task. The marker names the task that finished
 * (e.g. "CALLBACK_RESET_SSO_PW").
 */
public interface AuthCallback {

    <T> void processFinish(T output);

    <T> void processFinish(T output, String marker);
}
