package valneria.lib;

/**
 * Process-wide state of the app's data. RestoreTask sets 2 after a cloud restore replaced the
 * database.
 */
public class AppState {
    private static int state = 0;

    public static void setState(int newState) {
        state = newState;
    }
}
