/*
 * Holds the table and column names for the "log_pref" table, which LogPrefDbHelper uses to build
 * its schema.
 */
package fr.welrara.www.welrara.Database;

import android.provider.BaseColumns;

public final class LogPrefContract {
    public LogPrefContract(){}


    public static abstract class LogPrefEntry implements BaseColumns {
        public static final String TABLE_NAME = "log_pref";
        /**
         * The string values are the real SQL column names, and they only reach an existing
         * database when the table is rebuilt.
         */
        public static final String COLUMN_NAME_CONNECTION_MODE = "connextion_mode";
        public static final String COLUMN_NAME_CONNECTION_TOKEN = "connextion_token";
        public static final String COLUMN_NAME_REFRESH_TOKEN = "refresh_token";
        public static final String COLUMN_NAME_USER = "user";
        public static final String COLUMN_NAME_PASS = "pass";
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_NAME_VERSION_LOGO_LEAGUE = "version_logo_league";
    }

}
