package valneria.common;

/**
 * Modes shared by the list screens and the result codes of the worker-thread helpers.
 */
public class Constants {

    /** The list's row mode: Edit shows each row's info/menu button. */
    public static enum DisplayMode {
        Normal, Edit
    }

    /** The list's sort mode: Edit shows each row's drag handle. */
    public static enum EditMode {
        Normal, Edit
    }

    /** Outcome sent as Message.what from a worker thread to its Handler (see Prefs.sendResult). */
    public static enum ResultCode {
        SUCCESS(1), FAIL(0);

        private final int code;

        ResultCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
