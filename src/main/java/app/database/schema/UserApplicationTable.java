package app.database.schema;

/**
 * Rows of the userApplications table (see UserApplicationsSchema).
 */
public final class UserApplicationTable {

    private UserApplicationTable() {
    }

    /** An app a user installed: user id, app name (encrypted at rest), and 1 when it came as an APK. */
    public static class UserApplication {
        private final int userId;
        private final String applicationName;
        private final int isApk;

        public UserApplication(int userId, String applicationName, int isApk) {
            this.userId = userId;
            this.applicationName = applicationName;
            this.isApk = isApk;
        }

        public int getUserId() {
            return userId;
        }

        public String getApplicationName() {
            return applicationName;
        }

        public int getIsApk() {
            return isApk;
        }
    }
}
