/*
 * Each second, checks the most recently used app and the audio mode, and reports the result to an
 * IAutoToggle callback: onDeactivate when shouldStopService finds a whitelisted name or a call,
 * communication or ringing mode, and onActivate otherwise. run must be called first, because it
 * builds the whitelist that shouldStopService reads and starts a two-minute CountDownTimer that
 * restarts itself while running stays true. stop only sets that flag, and the flag is read when a
 * cycle finishes.
 */
package com.lordevia.wrapper;

import android.Manifest;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.CountDownTimer;
import android.os.Process;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class SBAutoToggleService implements Runnable{


    Context context;
    /**
     * Volatile, so a value written by stop on one thread is seen by the thread whose onFinish
     * reads it.
     */
    public volatile boolean running;
    CountDownTimer countDownTimer;
    private static IAutoToggle iAutoToggle;
    /**
     * Matched as substrings of package names with contains, so any package name containing "rec"
     * or "cam" counts, not only exact names.
     */
    String[] data = {"cam", "rec", "voice", "instagram",};
    List<String> whiteList ;
    /**
     * Does not cancel the timer: ticks continue until the current 120-second countdown ends, and
     * then onFinish skips the restart if this was given false.
     */
    public void stop(boolean running)
    {
        this.running= running;
    }


    public interface IAutoToggle
    {
        void onActivate();
        void onDeactivate();
    }


    public SBAutoToggleService(Context context, IAutoToggle iAutoToggle)
    {
        this.context = context;
        // The field is static, so every instance shares one callback and the most recently
        // constructed instance's callback wins.
        this.iAutoToggle = iAutoToggle;
    }

    @Override
    public void run() {

        // Built here rather than in the constructor, so shouldStopService depends on run having
        // been called first.
        whiteList = Arrays.asList(data);
        running =true;
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);


            // 120000 ms with 1000 ms ticks gives about 120 checks per cycle, and each tick calls
            // one of the two callbacks even when the result has not changed.
            countDownTimer =new CountDownTimer(120000,1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if(shouldStopService())
                    {
                        iAutoToggle.onDeactivate();
                    }
                    else {
                        iAutoToggle.onActivate();
                    }
                }

                @Override
                public void onFinish() {
                    // Restarting at the end of each cycle makes the polling endless, and this
                    // check is the only place where it stops.
                    if(running) {
                        countDownTimer.start();
                    }
                }
            };
            countDownTimer.start();
        }


    /**
     * Logs the process name and requested permissions of each foreground process, and returns true
     * whatever it finds.
     */
    private boolean foregroundCanAccessMicrophone(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo appProcess : procInfos) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                Log.i("SBAutoToggleService",appProcess.processName);

                String[] permList = getPermissionsList(appProcess.processName, context);
                Log.i("SBAutoToggleService",permList.toString());
            }
        }
        return true;
    }
    private String[] getPermissionsList(String packageName, Context context) {
        PackageInfo packageInfo = null;
        try {
            // GET_PERMISSIONS is what fills requestedPermissions; the process name is used as the
            // package name.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo.requestedPermissions;
    }

    /**
     * check if the user has already granted
     * the Usage Stats permission
     * @return true if the user has granted
     */
    private boolean hasPermission(Context context)
    {
        return (ContextCompat.checkSelfPermission(context,
                Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean shouldStopService() {
        // Matches the timer's 120-second cycle, so only apps used within the last two minutes are
        // considered.
        final int REQUESTED_INTERVAL = 1000 * 120;

        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, System.currentTimeMillis() - REQUESTED_INTERVAL, System.currentTimeMillis());
        if (stats != null) {
            // Keyed by last-used time, so lastKey gives the most recently used package; two
            // entries with the same time keep the later one in the list.
            SortedMap<Long, UsageStats> runningTask = new TreeMap<>();
            for (UsageStats usageStats : stats) {
                runningTask.put(usageStats.getLastTimeUsed(), usageStats);
            }
            if (runningTask != null && !runningTask.isEmpty()) {
                String topRunningTaskPackagename = runningTask.get(runningTask.lastKey()).getPackageName();
                // When this app is the most recent, the result is false at once and the audio mode
                // is not checked.
                if (topRunningTaskPackagename.equals(context.getPackageName())) {
                    return false;
                } else  {
                    for(String appname: whiteList)
                    {
                        if(topRunningTaskPackagename.contains(appname))
                            return true;
                    }

                }
            }
        }
        // Reached when there are no stats, or when the most recent package matches no whitelist
        // entry.
        AudioManager am = (AudioManager ) context.getSystemService(Context.AUDIO_SERVICE);
        int mode = am.getMode();
        if(AudioManager.MODE_IN_CALL == mode) {
            return true;
        } else if (AudioManager.MODE_IN_COMMUNICATION == mode) {
            return true;
        } else if (AudioManager.MODE_RINGTONE == mode) {
            return true;
        } else {
            return false;
        }


    }




    /**
     * Performs the same lookup of the most recently used package as shouldStopService, but over a
     * 10-second window, and returns early when nothing was used.
     */
    private void getUsageStats() {
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

        // Limit the query to the last 10 seconds.
        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                System.currentTimeMillis() - 1000 * 10,
                System.currentTimeMillis());

//task collection
        if (stats != null) {
            SortedMap<Long,UsageStats> runningTask = new TreeMap<Long,UsageStats>();
            for (UsageStats usageStats : stats) {
                runningTask.put(usageStats.getLastTimeUsed(),usageStats);
            }
            if (runningTask.isEmpty()) {
                return;
            }
            String topRunningTaskPackagename = runningTask.get(runningTask.lastKey()).getPackageName();
        }

    }

    /**
     * Logs a label for each of the three modes that shouldStopService treats as a reason to
     * deactivate, and "none" for any other mode.
     */
    private void getAudioMode() {
        AudioManager am = (AudioManager ) context.getSystemService(Context.AUDIO_SERVICE);
        int mode = am.getMode();
        if(AudioManager.MODE_IN_CALL == mode) {
            Log.i("SBAutoToggleService","mode : call");
        } else if (AudioManager.MODE_IN_COMMUNICATION == mode) {
            Log.i("SBAutoToggleService","mode : comm");
        } else if (AudioManager.MODE_RINGTONE == mode) {
            Log.i("SBAutoToggleService","mode : ring");
        } else {
            Log.i("SBAutoToggleService","mode : none");
        }
    }

}
