package app.tasks;

public enum InstallSource {
    DEVELOPER(1),
    USER_SIDELOAD(2),
    TEST_DISTRIBUTION(3),
    APP_STORE(4);

    private final int code;

    private InstallSource(int code) {
        this.code = code;
    }

    /**
     * Any non-null installer name, even an empty one, yields APP_STORE; only null yields
     * DEVELOPER, so this never returns the other two constants.
     */
    public static InstallSource fromInstallerName(String installerPackageName) {
        return installerPackageName != null ? APP_STORE : DEVELOPER;
    }

    public int getCode() {
        return this.code;
    }

    @Override
    public String toString() {
        // Prints the numeric code rather than the constant name, so APP_STORE becomes "4".
        return Integer.toString(this.code);
    }
}
