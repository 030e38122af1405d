/*
 * Starts ACRA crash reporting when the process is created, sending the listed report fields to a
 * remote form, and keeps a connectivity manager for network checks.
 */
package fr.welrara.www.welrara;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formUri = "http://www.app-host.example/log_android_error.php", customReportContent = { ReportField.USER_CRASH_DATE, ReportField.PACKAGE_NAME, ReportField.REPORT_ID, ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.STACK_TRACE, ReportField.CUSTOM_DATA })
public class WelraRaApp extends Application {

    private ConnectivityManager cMgr;

    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
        cMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    }

    // True only when an active network exists and its state is CONNECTED; no active network gives
    // false. cMgr is set in onCreate, so this needs onCreate to have run.
    public boolean connectionPresent() {
        NetworkInfo netInfo = cMgr.getActiveNetworkInfo();

        if (netInfo != null && netInfo.getState() != null)
            return netInfo.getState().equals(NetworkInfo.State.CONNECTED);
        return false;
    }
}
