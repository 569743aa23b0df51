/*
 * Decides when to prompt for an app review from values kept in global preferences: the
 * first-launch time, the launch count, the time of the last prompt and the app version last
 * reviewed. with() creates one shared instance and, only when it creates it, calls monitor() to
 * stamp the first-launch time and increment the launch count. showRateDialogIfMeetsConditions
 * checks those values against thresholds held in memory, stamps the prompt time and hands off to
 * the game center review flow. Its listener then stores the current version as reviewed.
 */
package com.brineria.gameworks_payment_java.appreview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.brineria.gameworks_payment_java.ChannelStoreManager;
import com.brineria.gameworks_payment_java.utility.GlobalPreferences;
import com.brineria.gwjniutils.gwcoreutils.GWCoreUtils;

import java.util.Date;

public class AppRate {
    private static final String PREF_KEY_REVIEWED_VERSION_CODE  = "android_rate_reviewed_ver_code";
    private static final String PREF_KEY_INSTALL_DATE           = "android_rate_install_date";
    private static final String PREF_KEY_LAUNCH_TIMES           = "android_rate_launch_times";
    private static final String PREF_KEY_REMIND_INTERVAL        = "android_rate_remind_interval";

    private static AppRate singleton;
    private final Context           context;
    /**
     * Despite the name this is a number of days, compared through isOverDate; the defaults are 3
     * days, 5 launches and a 1-day remind gap.
     */
    private int                     installDate = 3;
    private int                     launchTimes = 5;
    private int                     remindInterval = 1;
    /**
     * When true, showRateDialogIfMeetsConditions shows the dialog without checking any condition.
     */
    private boolean                 isDebug = false;

    private final RateOption        options = new RateOption();

    private AppRate(Context context) {
        // Keeping the application context lets the long-lived singleton avoid holding on to an
        // Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static AppRate with(Context context) {
        if (singleton == null) {
            synchronized (AppRate.class) {
                if (singleton == null) {
                    singleton = new AppRate(context);
                    singleton.monitor();
                }
            }
        }
        return singleton;
    }

    /**
     * The setters change only this instance's in-memory thresholds; nothing is persisted, so
     * values revert to the defaults in a new process.
     */
    public AppRate setLaunchTimes(int launchTimes) {
        this.launchTimes = launchTimes;
        return this;
    }

    public AppRate setInstallDays(int installDate) {
        this.installDate = installDate;
        return this;
    }

    public AppRate setRemindInterval(int interval) {
        this.remindInterval = interval;
        return this;
    }

    /**
     * On the first run the stored first-launch time is 0, so it is stamped with now; the launch
     * count then goes from 0 to 1.
     */
    public void monitor() {
        if (isFirstLaunch(this.context)) {
            setInstallDate(this.context);
        }
        setLaunchTimes(this.context, getLaunchTimes(this.context) + 1);
    }

    public AppRate setTitle(String text) {
        options.setTitleText(text);
        return this;
    }

    public AppRate setMessage(String text) {
        options.setMessageText(text);
        return this;
    }

    public static boolean showRateDialogIfMeetsConditions(final Activity activity) {
        boolean isShow;
        if(activity.isFinishing()) return false;
        // Creates the instance, counting a launch, if none exists yet; otherwise returns the
        // existing one.
        singleton = AppRate.with(activity);
        isShow = singleton.isDebug || singleton.shouldShowRateDialog();
        if (isShow) {
            // Stamped before the dialog opens, so the remind gap restarts whether or not the user
            // completes a review.
            AppRate.setRemindInterval(activity);
            singleton.showRateDialog(activity, new IAppReviewCompleteListener() {
                @Override
                public void onComplete(boolean ifShouldChangeState) {
                    // Once the current version is stored, shouldShowRateDialog stays false until
                    // the app version changes.
                    if(ifShouldChangeState) AppRate.setReviewedVersion(activity);
                }
            });
        }
        return isShow;
    }

    public void showRateDialog(final Activity activity, final IAppReviewCompleteListener listener) {
        if (activity.isFinishing()) return;
        ChannelStoreManager.GetInstance().GetPaymentController().getGameCenter()
                .doAppReview(activity, listener, options);
    }

    public void showRateDialog(Activity activity) {
        if (activity.isFinishing()) return;
        // This overload passes no listener, so the reviewed version is never recorded through it.
        ChannelStoreManager.GetInstance().GetPaymentController().getGameCenter()
                .doAppReview(activity, null, options);
    }

    // If it meets the conditions of being displayed, return true.
    public boolean shouldShowRateDialog() {
        // Only a version not yet reviewed, past every threshold and the remind interval since the
        // last dialog, shows it.
        return  !isReviewedThisVersion(context) &&
                isOverLaunchTimes() && isOverInstallDate() &&
                isOverRemindDate();
    }
    private boolean isOverLaunchTimes() {
        return getLaunchTimes(context) >= launchTimes;
    }
    private boolean isOverInstallDate() {
        return isOverDate(getInstallDate(context), installDate);
    }
    private boolean isOverRemindDate() {
        return isOverDate(getRemindInterval(context), remindInterval);
    }
    /**
     * Compares the milliseconds elapsed since targetDate with threshold days; for 3 days that is
     * 259,200,000 ms. The 24L keeps the product in long arithmetic, and a stored 0 (never
     * prompted) makes the elapsed time so large that the check passes.
     */
    private static boolean isOverDate(long targetDate, int threshold) {
        return new Date().getTime() - targetDate >= threshold * 24L * 60 * 60 * 1000;
    }
    
    // Operations on saved state.
    @SuppressWarnings("SameParameterValue")
    static boolean isReviewedThisVersion(Context context) {
        String versionCode = GWCoreUtils.getAppVersion(context);
        return getReviewedVersion(context).equals(versionCode);
    }
    static String getReviewedVersion(Context context) {
        return GlobalPreferences.getGlobalPrefs(context).getString(PREF_KEY_REVIEWED_VERSION_CODE, "");
    }
    static void setReviewedVersion(Context context) {
        String versionCode = GWCoreUtils.getAppVersion(context);
        GlobalPreferences.getGlobalPrefsEditor(context).putString(PREF_KEY_REVIEWED_VERSION_CODE, versionCode).apply();
    }
    static void setRemindInterval(Context context) {
        SharedPreferences.Editor editor = GlobalPreferences.getGlobalPrefsEditor(context);
        editor.remove(PREF_KEY_REMIND_INTERVAL);
        // Despite the key name, the value stored is the time of the last prompt in milliseconds
        // since the epoch, which isOverRemindDate measures from.
        editor.putLong(PREF_KEY_REMIND_INTERVAL, new Date().getTime());
        editor.apply();
    }
    static long getRemindInterval(Context context) {
        return GlobalPreferences.getGlobalPrefs(context).getLong(PREF_KEY_REMIND_INTERVAL, 0L);
    }
    static void setInstallDate(Context context) {
        SharedPreferences.Editor editor = GlobalPreferences.getGlobalPrefsEditor(context);
        editor.putLong(PREF_KEY_INSTALL_DATE, new Date().getTime());
        editor.apply();
    }
    static long getInstallDate(Context context) {
        return GlobalPreferences.getGlobalPrefs(context).getLong(PREF_KEY_INSTALL_DATE, 0L);
    }
    static void setLaunchTimes(Context context, int launch) {
        SharedPreferences.Editor editor = GlobalPreferences.getGlobalPrefsEditor(context);
        editor.putInt(PREF_KEY_LAUNCH_TIMES, launch);
        editor.apply();
    }
    static int getLaunchTimes(Context context) {
        return GlobalPreferences.getGlobalPrefs(context).getInt(PREF_KEY_LAUNCH_TIMES, 0);
    }
    /**
     * The first-launch time is 0 only until monitor stores it, so this returns true on the first
     * run after install.
     */
    static boolean isFirstLaunch(Context context) {
        return getInstallDate(context) == 0L;
    }
}
