/*
 * Holds process-wide static state: the loaded events and the current mode with its label.
 */
package app.concert.model;

import java.util.ArrayList;

public class EventState {
    public static ArrayList<EventInfo> events = new ArrayList<>();

    public static String modeLabel = "";
    public static int mode = 0;

    /**
     * Keeps modeLabel in step with mode; any value other than 1, 2 or 3 sets the label to null.
     */
    public static void setMode(int m) {
        mode = m;
        modeLabel = m == 1 ? "CONCERT MODE"
                : m == 2 ? "SELF MODE"
                : m == 3 ? "BATTERY"
                : null;
    }
}
