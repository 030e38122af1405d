/*
 * Holds app-wide constants and mutable static state shared across the app: client credentials,
 * server base URLs and path prefixes, sport codes, user-rate thresholds, refresh intervals and
 * runtime flags.
 */
package fr.welrara.www.welrara;

public class Globals {
    static public final String OAUTH_CLIENT_ID = "YOUR_OAUTH_CLIENT_ID";
    static public final String SECRET_ID = "YOUR_CLIENT_SECRET";

    static public final String WEB_URL_HTTP = "http://www.app-host.example/xapi";
    static public final String WEB_URL_HTTPS = "https://www.app-host.example";

    static public final String XAPI = "/xapi";
    static public final String API = "/api";

    static public final int SPORT_FOOT = 1;
    static public final int SPORT_RUGBY = 2;

    /**
     * Thresholds in this group are in seconds, except the two bet counts.
     */
    public static int USER_RATE_RECENT_TIME = (10 * 24 * 60 * 60); // 864000s = 10 days
    public static int USER_RATE_MIN_USED_TIME = (3 * 7 * 24 * 60 * 60); // 1814400s = 3 weeks
    public static int USER_RATE_MIN_BETS_DONE = 12;
    public static int USER_RATE_MIN_RECENT_BETS_DONE = 2;
    /**
     * In seconds, these steps are 0, 1209600 (14 days), 2592000 (30 days), 7776000 (90 days) and
     * 15552000 (180 days).
     */
    public static Integer[] USER_RATE_STEP_RELAUNCH_TIME = {0, (2 * 7 * 24 * 60 * 60), (30 * 24 * 60 * 60), (3 * 30 * 24 * 60 * 60), (6 * 30 * 24 * 60 * 60)};

    /**
     * Units differ: this one is in minutes, while the next two are milliseconds, 3600000 and
     * 60000.
     */
    static public final int MAX_REFRESH_TIME = 10; // minutes (10min)
    /**
     * BootAlarmReceiver uses this as the repeat interval of its alarm.
     */
    static public final int NOTIFICATION_REFRESH_TIME = (1 * 60 * 60 * 1000); // (1h)
    static public final int RESYNC_TIMER = (1 * 60 * 1000); // (1min)
    static public final int CLASSEMENT_PAGE_SIZE = 30;

    static public boolean resyncHomeNeeded = false;

    static public int lastAppRelease = 0;
    static public int androidMinVersion = 0;
    static public boolean newAppReleaseNotified = false;
    /**
     * Set true by BootAlarmReceiver after scheduling and by AlarmReceiver on each alarm it
     * receives.
     */
    static public boolean alarmStarted = false;
    static public int user_id = 0;
    static public int friends_number = 0;

    /** shift between the server clock and the device clock. **/
    static public int server_time_shift = 0;

    static public int getServerTimeShift() {
        return Globals.server_time_shift;
    }
}
