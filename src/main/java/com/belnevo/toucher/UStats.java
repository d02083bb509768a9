/*
 * Tracks which apps the user ran recently and lets the caller step back and forth through them. On
 * API 21+, getLastList walks usage statistics backwards in 30-minute windows, and checkNewApp
 * turns the result into a newest-first lastAppList. The Old variants build the same list from
 * ActivityManager recent tasks. lastApp marks the current position in that list, and doMakeNext
 * and doMakePrev derive its newer and older neighbours, skipping launchers. switchNextApp and
 * switchPrevApp move the position and bring the chosen app forward through callTask; all state is
 * static, and init or initOld must run first to set the context and fill launcherList.
 */
package com.belnevo.toucher;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class UStats {

    /**
     * Packages found to have a launch intent; filled lazily in getLastList, so PackageManager is
     * asked about each package only once.
     */
    private static ArrayList<String> includeList = new ArrayList<>();
	/**
	 * Packages never offered for switching: seeded with this app and two system packages, then
	 * grown in getLastList with every package that has no launch intent.
	 */
	private static ArrayList<String> excludeList = new ArrayList<>(Arrays.asList(
			"com.belnevo.toucher",
            "com.android.systemui",
            "com.android.packageinstaller"));
    /**
     * Home-screen packages recorded by init; they stay in lastAppList but are skipped when picking
     * the next or previous app.
     */
    private static ArrayList<String> launcherList = new ArrayList<>();
	/**
	 * Set once by the first init call; isInited tests it, and getLastList takes its PackageManager
	 * from it.
	 */
	private static Context thisContext;
	/**
	 * Used only to print range bounds in logs.
	 */
	private final static SimpleDateFormat dateFormat = new SimpleDateFormat("M-d-yyyy HH:mm:ss");
	public static final String LOG_TAG = UStats.class.getSimpleName();

	/**
	 * Newest-first snapshot of recently used packages: index 0 is the most recent, so "next" moves
	 * toward lower indexes and "prev" toward higher ones.
	 */
	private static ArrayList<String> lastAppList = new ArrayList<>();
	/**
	 * One UsageStats per package, carried over from earlier getLastList calls, so later calls only
	 * query windows newer than the previous call.
	 */
	private static List<UsageStats> usageStatsListCache;
	/**
	 * The order the usage source is expected to report; checkNewApp compares against it to decide
	 * on a rebuild, and the switch methods move the chosen app to its front so that a switch alone
	 * does not look like a new app.
	 */
	private static ArrayList<String> historyAppList = new ArrayList<>();
	/**
	 * Current position within lastAppList; empty until the first scan.
	 */
	private static String lastApp = "";
	private static String prevApp;
	private static String nextApp;
	/**
	 * Lower bound for the next getLastList walk: -1 until first use, then boot time, and
	 * afterwards the time of the previous walk.
	 */
	private static long timeTop = -1;
	/**
	 * Set by makeNextPrev after the neighbours are computed and cleared by each successful switch,
	 * so callers can tell whether getNextPkg and getPrevPkg come from a fresh scan.
	 */
	private static boolean packagesReady = false;

	/**
	 * Called on the main thread once the background scan started by init or initOld finishes.
	 */
	public interface PackagesReadyListener {
		public void onPackagesReady();
	}
	private static PackagesReadyListener packagesReadyListener;

	/**
	 * Only the first call stores the context and starts the background scan. Every call still
	 * resolves the current home activity and adds its package to launcherList, so a launcher
	 * changed between calls is picked up.
	 */
	public static void init(Context context) {

        Log.d(LOG_TAG, "-------------------------------inited new ustats-------------------------------");
        // init once
        if (thisContext == null) {
            thisContext = context;
            (new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    // doInBackground runs off the main thread; onPostExecute then runs on the main
                    // thread after makeNextPrev has set packagesReady, so the listener fires
                    // there.
                    makeNextPrev(thisContext);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    if (packagesReadyListener != null)
                        packagesReadyListener.onPackagesReady();
                }
            }).execute();
        }

        // Resolving the home-category main intent yields the launcher package that switching must
        // skip.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo res = context.getPackageManager().resolveActivity(startMain, PackageManager.MATCH_DEFAULT_ONLY);
        String currentHomePackage = res.activityInfo.packageName;
        Log.d(LOG_TAG, "Found launcher :" + currentHomePackage);
        if (!launcherList.contains(currentHomePackage)) {
            launcherList.add(currentHomePackage);
            Log.d(LOG_TAG, "Excluding launcher :" + currentHomePackage);
        }
	}

	/**
	 * Same as init, but the background scan reads ActivityManager recent tasks instead of usage
	 * statistics.
	 */
	public static void initOld(Context context) {

		Log.d(LOG_TAG, "-------------------------------inited old ustats-------------------------------");
		// init once
		if (thisContext == null) {
			thisContext = context;
			(new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					makeNextPrevOld(thisContext);
					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {
					if (packagesReadyListener != null)
						packagesReadyListener.onPackagesReady();
				}
			}).execute();
		}

		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo res = context.getPackageManager().resolveActivity(startMain, PackageManager.MATCH_DEFAULT_ONLY);
		String currentHomePackage = res.activityInfo.packageName;
		Log.d(LOG_TAG, "Found launcher :" + currentHomePackage);
		if (!launcherList.contains(currentHomePackage)) {
			launcherList.add(currentHomePackage);
			Log.d(LOG_TAG, "Excluding launcher :" + currentHomePackage);
		}
	}

	public static boolean isInited() {
		return (thisContext != null);
	}
	
	/**
	 * Logs every usage event from the past year and returns nothing.
	 */
	@TargetApi(21)
	public static void getStats(Context context) {
		UsageStatsManager usm = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
		Calendar calendar = Calendar.getInstance();
		final long endTime = calendar.getTimeInMillis();
		calendar.add(Calendar.YEAR, -1);
		final long startTime = calendar.getTimeInMillis();
		Log.d(LOG_TAG, "Range start:" + dateFormat.format(startTime) );
		Log.d(LOG_TAG, "Range end:" + dateFormat.format(endTime));

        UsageEvents uEvents = usm.queryEvents(startTime, endTime);
		while (uEvents.hasNextEvent()) {
			UsageEvents.Event e = new UsageEvents.Event();
			uEvents.getNextEvent(e);
			if(e != null) Log.d(LOG_TAG, "Event: " + e.getPackageName() + "\t" + e.getTimeStamp());
		}
	}

	/**
	 * Defaults to the last hour ending now.
	 */
	public static List<UsageStats> getUsageStatsList(Context context) {
		return getUsageStatsList(context, -1, -1);
	}

	@TargetApi(21)
	public static List<UsageStats> getUsageStatsList(Context context, long start, long end) {
		UsageStatsManager usm = getUsageStatsManager(context);
		Calendar calendar = Calendar.getInstance();
		// A negative bound means use the default: end becomes now and start one hour before it.
		// Example: at 12:00, getUsageStatsList(ctx, -1, -1) queries 11:00 to 12:00.
		long endTime = (end < 0) ? calendar.getTimeInMillis() : end;
		calendar.add(Calendar.HOUR, -1);
		long startTime = (start < 0) ? calendar.getTimeInMillis() : start;
		Log.d(LOG_TAG, "Range start:" + dateFormat.format(startTime) );
		Log.d(LOG_TAG, "Range end:" + dateFormat.format(endTime));

		return usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, startTime, endTime);
	}

	/**
	 * Steps back through 30-minute windows, at most 144 of them (72 hours), and returns true as
	 * soon as one window returns any stats; if every window is empty, the result is false.
	 */
	public static boolean isUStatsGranted(Context context) {

		List<UsageStats> usageStatsList;
		int windowCount = 0;
		Calendar calendar = Calendar.getInstance();
		do {
			windowCount++;
			// windowCount counts half-hour windows, not hours.
			Log.d(LOG_TAG, "Check hour:" + windowCount);
			long endTime = calendar.getTimeInMillis();
			// Each pass moves the same calendar back another 30 minutes, so the windows are
			// adjacent and never overlap.
			calendar.add(Calendar.MINUTE, -30);
			long startTime = calendar.getTimeInMillis();

			usageStatsList = getUsageStatsList(context, startTime, endTime);

			if (usageStatsList != null && !usageStatsList.isEmpty()) break;

			// check for 3 days only
		} while (windowCount < 144);

		return (usageStatsList != null && usageStatsList.size() > 0);
	}

	@TargetApi(21)
	public static void printUsageStats(List<UsageStats> usageStatsList){
		for (UsageStats u : usageStatsList) {
			Log.d(LOG_TAG, "Pkg: " + u.getPackageName() + "\t" + "ForegroundTime: " + u.getTotalTimeInForeground());
		}
	}

	public static void printCurrentUsageStatus(Context context){
		printUsageStats(getUsageStatsList(context));
	}

	/**
	 * A package paired with its last-used time, for sorting.
	 */
	private static class AppTime {
		String pkg;
		long time;
		public AppTime(String pkg, long time) {
			this.pkg = pkg;
			this.time = time;
		}
	}

	/**
	 * Returns up to qty distinct, non-excluded packages, newest first. Windows are queried live,
	 * newest first, until one starts at or before start. After that, a single pass over
	 * usageStatsListCache supplies older packages, and startTime = -1 ends the loop. Example: with
	 * start 40 minutes ago, the 0–30 window is queried live, then the 30–60 window reaches start,
	 * and the next pass reads the cache. It is synchronized because it mutates shared static lists
	 * and the cache.
	 */
	@TargetApi(21)
	private static synchronized ArrayList<String> getLastList(Context context, int qty, long start) {

		UsageStatsManager usm = getUsageStatsManager(context);
		List<UsageStats> usageStatsList;
		long endTime;
        long startTime;
		Calendar calendar = Calendar.getInstance();
        int windowCount = 0;
		boolean cacheReached = false;

		// Stats first seen in this call's live windows; they join the cache only after the walk,
		// so the cache pass reads only what earlier calls stored.
		List<UsageStats> usageStatsListCacheTmp = new ArrayList<>();
		String currentApp = "";

		ArrayList<String> appList = new ArrayList<>();

        if (usageStatsListCache == null) {
            usageStatsListCache = new ArrayList<>();
            Log.d(LOG_TAG, "Cache is empty - creating.");
        }
        if (usageStatsListCache.size() > 0) {
            Log.d(LOG_TAG, "Cache have " + usageStatsListCache.size() + " items");
        }

		do {
			windowCount++;

			if (!cacheReached) {

				endTime = calendar.getTimeInMillis();
				calendar.add(Calendar.MINUTE, -30);
				startTime = calendar.getTimeInMillis();

				usageStatsList =
						usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, startTime, endTime);

				Log.d(LOG_TAG, "Interval " + startTime + " - " + endTime);

			} else {

				// The cache pass sets startTime to -1 so that every cached entry passes the time
				// filters below and the do-while stops after this pass.
				usageStatsList = usageStatsListCache;

				startTime = -1;
			}
			
			// A window returning fewer than two stats adds nothing to the list.
			if (usageStatsList != null && usageStatsList.size() > 1) {

				ArrayList<AppTime> list = new ArrayList<>();
				for (UsageStats u : usageStatsList) {
					// packagemanager call is slow or slowest
					PackageManager pm = thisContext.getPackageManager();
					// initial filling of include/exclude lists
					if (!excludeList.contains(u.getPackageName()) &&
                            !includeList.contains(u.getPackageName()) &&
                            !launcherList.contains(u.getPackageName())) {
						// Each package is classified once: with no launch intent it cannot be
						// started from here and goes to excludeList. Launcher packages are left
						// unclassified.
						Intent startMain = pm.getLaunchIntentForPackage(u.getPackageName());
						if (startMain == null) {
							excludeList.add(u.getPackageName());
							Log.d(LOG_TAG, "Added exclude " + u.getPackageName());
						} else {
							includeList.add(u.getPackageName());
							Log.d(LOG_TAG, "Added include " + u.getPackageName());
						}
					}

					// all
					list.add(new AppTime(u.getPackageName(), u.getLastTimeUsed()));
					// Only live-window stats used inside this window are cached, one per package.
					// Windows run from newest to oldest, so the entry kept comes from the most
					// recent window that listed the package.
					if (!cacheReached) {
						if (u.getLastTimeUsed() >= startTime) {
							if (!excludeList.contains(u.getPackageName())) {
								boolean isSearched = false;
								for (UsageStats cachedStat : usageStatsListCacheTmp) {
									if (cachedStat.getPackageName().equals(u.getPackageName())) {
										isSearched = true;
										break;
									}
								}
								if (!isSearched) {
									usageStatsListCacheTmp.add(u);
								}
							}
						}
					}
				}

				// sort by last time used, newest first
				int min;
				// Swap-based selection sort: with min fixed at i, every later element newer than
				// position i is swapped in, so position i ends up holding the newest remaining
				// item. Example: times 5, 9, 7 become 9, 5, 7 at i=0, then 9, 7, 5 at i=1.
				for (int i = 0; i < list.size() - 1; i++) {
					min = i;
					for (int j = i + 1; j < list.size(); j++) {
						if (list.get(min).time < list.get(j).time) {
							Collections.swap(list, min, j);
						}
					}
				}

				for (int i = 0; i < list.size(); i++) {
					Log.d(LOG_TAG, "Pkgs: " + list.get(i).pkg + " at " + list.get(i).time);
				}

				// now - current
				if (currentApp.length() == 0)
					currentApp = list.get(0).pkg;

				// Takes packages used within this window (or every cached one when startTime is
				// -1), skipping excluded and already-listed ones, until qty is reached; launchers
				// are not filtered here.
				for (int i = 0; i < list.size() && appList.size() < qty; i++) {
					if (list.get(i).time >= startTime) {
						if (!excludeList.contains(list.get(i).pkg)) {
							if (!appList.contains(list.get(i).pkg))
								appList.add(list.get(i).pkg);
						}
					}
				}
			}

			// Once a window reaches the lower bound, the next pass reads the cache instead of
			// querying older windows.
			if (startTime <= start) {
				cacheReached = true;
                Log.d(LOG_TAG, "Cache reached " + usageStatsListCacheTmp.size() + " new items");
			}
		} while (appList.size() < qty && startTime > 0);

		// replace older cache items

		for (UsageStats tmpStat: usageStatsListCacheTmp) {
			// For each freshly collected package, the older cached entry is dropped, so the cache
			// keeps one entry per package. Each removal is followed at once by break, so the
			// iterator never advances past a change.
			for (UsageStats tmpStat1: usageStatsListCache) {
				if (tmpStat1.getPackageName().equals(tmpStat.getPackageName())) {
					usageStatsListCache.remove(tmpStat1);
					break;
				}
			}
		}
		usageStatsListCache.addAll(usageStatsListCacheTmp);

		for (int i = 0; i < appList.size(); i++) {
			Log.d(LOG_TAG, "Pkgs: " + appList.get(i));
		}
		
		return appList;

	}

	/**
	 * Starts the most recent app other than the current one, on the thread-pool executor.
	 */
	public static void runLastApp(Context context) {

		(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// from existent method with current time perception
				if (timeTop < 0) {
					// The first call uses boot time (wall clock minus time since boot) as the
					// lower bound; later calls use the time of the previous walk.
					timeTop = System.currentTimeMillis()-SystemClock.elapsedRealtime();
				}
				ArrayList<String> pkgList = getLastList(context, 5, timeTop);
				timeTop = System.currentTimeMillis();

				int i;
				// Index 0 is the current app, so the search starts at 1 and skips excluded and
				// launcher packages. Example: for [A, launcher, B], i becomes 2 and B is started.
				for (i = 1; pkgList.size() > i && (excludeList.contains(pkgList.get(i))
                        || launcherList.contains(pkgList.get(i))); i++);

				if ((pkgList != null) && (pkgList.size() > i)) {
					Log.d(LOG_TAG, "Final pkg: " + pkgList.get(i));
					Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgList.get(i));
					if (intent != null) {
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						context.startActivity(intent);
					}
				}
				return null;
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Same as runLastApp, but it reads ActivityManager recent tasks, newest first, and compares
	 * the package of each task's base component.
	 */
	public static void runLastAppOld(Context context) {

		(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// old method

				ActivityManager am = (ActivityManager) (context.getSystemService(Context.ACTIVITY_SERVICE));
				List<ActivityManager.RecentTaskInfo> infos = am.getRecentTasks(Integer.MAX_VALUE, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
				int i;
				for (i = 1; infos.size() > i && (excludeList.contains(infos.get(i).baseIntent.getComponent().getPackageName()) || launcherList.contains(infos.get(i).baseIntent.getComponent().getPackageName())); i++);

				if ((infos != null) && (infos.size() > i)) {
					Log.d(LOG_TAG, "Final pkg: " + infos.get(i));
					Intent intent = context.getPackageManager().getLaunchIntentForPackage(infos.get(i).baseIntent.getComponent().getPackageName());
					if (intent != null) {
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						context.startActivity(intent);
					}
				}
				return null;
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	@TargetApi(21)
	private static UsageStatsManager getUsageStatsManager(Context context){
		return (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
	}

	/**
	 * Scans up to 99 packages and rebuilds lastAppList only when the newest-first order differs
	 * from historyAppList in length or at any position; otherwise lastApp and lastAppList stay
	 * put. Example: with lastAppList [A, B, C], switchPrevApp moves to B and makes history [B, A,
	 * C]. If the next scan reports [B, A, C], nothing is rebuilt and lastApp stays B.
	 */
	@TargetApi(21)
	private static void checkNewApp(Context context) {

		if (timeTop < 0) {
			timeTop = System.currentTimeMillis()-SystemClock.elapsedRealtime();
		}
		ArrayList<String> newAppList = getLastList(context, 99, timeTop);
		// Advancing timeTop means the next scan queries only windows since now and takes older
		// packages from the cache.
		timeTop = System.currentTimeMillis();

        boolean eq = true;
        if (historyAppList.size() == newAppList.size()) {
            for (int i = 0; i < historyAppList.size(); i++) {
                if (!historyAppList.get(i).equals(newAppList.get(i))) {
                    eq = false;
                    Log.d(LOG_TAG, "New package " + newAppList.get(i) + " is not equal historical " + historyAppList.get(i) +
                            " on position " + i);
                    break;
                }
            }
        } else {
            eq = false;

            Log.d(LOG_TAG, "Something new opened(" + newAppList.size() + ") - rebuilding history(" + historyAppList.size() + ")");
        }


        // update our app list
        if (newAppList != null && newAppList.size() > 0) {
            Log.d(LOG_TAG, "currentApp: " + lastApp);
            if (!eq) {
                // something new opened into first or any other position - rebild our list
                lastApp = newAppList.get(0);
                lastAppList = new ArrayList<String>(newAppList);
                historyAppList = new ArrayList<String>(newAppList);
				for (int i = 0; i < lastAppList.size(); i++) {
					Log.d(LOG_TAG, "newAppList: " + lastAppList.get(i));
				}
            } else {
				for (int i = 0; i < lastAppList.size(); i++) {
					Log.d(LOG_TAG, "oldAppList: " + lastAppList.get(i));
				}
            }
        } else {
			Log.d(LOG_TAG, "Empty app list");
		}
    }

	/**
	 * Same rebuild rule as checkNewApp, using recent tasks with excluded packages dropped and
	 * duplicates collapsed. The first differing position ends the comparison, and if the new entry
	 * there is a launcher the lists still count as equal. An unchanged list whose newest entry is
	 * a launcher is rebuilt anyway. An empty task list leaves all state untouched.
	 */
	private static void checkNewAppOld(Context context) {

		List<ActivityManager.RecentTaskInfo> infos;
		ArrayList<String> newAppList;

		boolean eq = true;

		newAppList = new ArrayList<>();
		ActivityManager am = (ActivityManager) (context.getSystemService(Context.ACTIVITY_SERVICE));

		infos = am.getRecentTasks(Integer.MAX_VALUE, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
		if (infos.size() == 0) Log.w(LOG_TAG, "couldn't get info");
		else {
			for (ActivityManager.RecentTaskInfo info : infos) {
				if (!excludeList.contains(info.baseIntent.getComponent().getPackageName())) {

					if (!newAppList.contains(info.baseIntent.getComponent().getPackageName()))
						newAppList.add(info.baseIntent.getComponent().getPackageName());
				}
				Log.d(LOG_TAG, "currAppList: " + info.baseIntent.getComponent().getPackageName());
			}

			if (historyAppList.size() == newAppList.size()) {
				for (int i = 0; i < historyAppList.size(); i++) {
					if ((historyAppList.get(i) == null && newAppList.get(i) != null) ||
							(historyAppList.get(i) != null && newAppList.get(i) == null) ||
							!historyAppList.get(i).equals(newAppList.get(i))) {
						// a launcher at the differing position does not count as a change
						boolean launcher = false;
						for (String lnc : launcherList) {
							if (lnc.equals(newAppList.get(i))) {
								launcher = true;
								break;
							}
						}
						if (!launcher) {
							eq = false;
							Log.d(LOG_TAG, "New package " + newAppList.get(i) + " is not equal historical " + historyAppList.get(i) +
									" on position " + i);
						}
						break;
					}
				}
			} else {
				eq = false;
				Log.d(LOG_TAG, "App list changed (" + newAppList.size() + ") - rebuilding history(" + historyAppList.size() + ")");
			}

			// rebuild when the current package is a launcher
			if (eq) {
				for (String lnc : launcherList) {
					if (lnc.equals(newAppList.get(0))) {
						Log.d(LOG_TAG, "Current package " + newAppList.get(0) + " is launcher - rebuilding");
						eq = false;
						break;
					}
				}
			}

			// update our app list
			if (newAppList != null && newAppList.size() > 0) {
				Log.d(LOG_TAG, "currentApp: " + lastApp);
				if (!eq) {
					// something new opened into first or any other position - rebild our list
					lastApp = newAppList.get(0);
					lastAppList = new ArrayList<String>(newAppList);
					historyAppList = new ArrayList<String>(newAppList);
					for (int i = 0; i < lastAppList.size(); i++) {
						Log.d(LOG_TAG, "newAppList: " + lastAppList.get(i));
					}
				} else {
					for (int i = 0; i < lastAppList.size(); i++) {
						Log.d(LOG_TAG, "oldAppList: " + lastAppList.get(i));
					}
				}
			} else {
				Log.d(LOG_TAG, "Empty app list");
			}
		}
	}

	/**
	 * Linear membership test against launcherList.
	 */
	private static boolean isAppLauncher(String pkg) {
	boolean launcher = false;
		for (String lnc : launcherList) {
			if (lnc.equals(pkg)) {
				launcher = true;
				break;
			}
		}
		return launcher;
	}

	public static String getNextPkg() {
		return nextApp;
	}

	public static String getPrevPkg() {
		return prevApp;
	}

	public static void setPackagesReadyListener(PackagesReadyListener listener) {
		packagesReadyListener = listener;
	}

	public static boolean isPackagesReady() {
		return packagesReady;
	}

	/**
	 * Moves toward newer entries (lower indexes) from lastApp, skipping launchers; the result is
	 * an empty string when none is left. If lastApp is missing, indexOf gives -1, the loop stops
	 * at -2, and nextApp becomes "".
	 */
	private static void doMakeNext() {
		int appIdx = lastAppList.indexOf(lastApp);
		while(--appIdx >= 0 && isAppLauncher(lastAppList.get(appIdx)));
		if (appIdx >= 0) {
			nextApp = lastAppList.get(appIdx);
		} else {
			nextApp = "";
		}
	}

	/**
	 * Moves toward older entries, skipping launchers. If lastApp is missing, indexOf gives -1, and
	 * the increment makes prevApp the newest non-launcher entry.
	 */
	private static void doMakePrev() {
		int appIdx = lastAppList.indexOf(lastApp);
		while(++appIdx < lastAppList.size() && isAppLauncher(lastAppList.get(appIdx)));
		if (appIdx < lastAppList.size()) {
			prevApp = lastAppList.get(appIdx);
		} else {
			prevApp = "";
		}
	}

	/**
	 * Refreshes the list, recomputes both neighbours when it is non-empty, then marks packages
	 * ready; init runs it in the background.
	 */
	@TargetApi(21)
	public static void makeNextPrev(Context context) {

		checkNewApp(context);
		if (lastAppList != null && lastAppList.size() > 0) {
			doMakeNext();
			doMakePrev();
		}
		packagesReady = true;
	}

	/**
	 * Recent-tasks counterpart of makeNextPrev, run by initOld.
	 */
	public static void makeNextPrevOld(Context context) {

		checkNewAppOld(context);
		if (lastAppList != null && lastAppList.size() > 0) {
			doMakeNext();
			doMakePrev();
		}
		packagesReady = true;
	}

	/**
	 * Steps to the newer neighbour and does nothing if the list is empty or only launchers lie
	 * ahead. Only historyAppList is reordered, not lastAppList, so repeated calls keep walking the
	 * same snapshot.
	 */
	public static void switchNextApp(Context context) {

		if (lastAppList != null && lastAppList.size() > 0) {
            Log.d(LOG_TAG, "Current pkg: " + lastApp);
            int appIdx = lastAppList.indexOf(lastApp);
			while(--appIdx >= 0 && isAppLauncher(lastAppList.get(appIdx)));
            if (appIdx >= 0) {
                lastApp = lastAppList.get(appIdx);
				// Both neighbours are recomputed from the new position.
				doMakePrev();
				doMakeNext();
                // and make our history list too
                historyAppList.remove(lastApp);
                // the new placed one should be first
                historyAppList.add(0, lastApp);
                for (String hist:historyAppList) {
                    Log.d(LOG_TAG, "History " + hist);
                }
                Log.d(LOG_TAG, "Next pkg: " + lastApp);
                // callTask reads lastApp, so it must come after the assignment above.
                callTask(context);
                packagesReady = false;
            }
		}
	}

	/**
	 * Older-neighbour counterpart of switchNextApp.
	 */
	public static void switchPrevApp(Context context) {

		if (lastAppList != null && lastAppList.size() > 0) {
			Log.d(LOG_TAG, "Current pkg: " + lastApp);
			int appIdx = lastAppList.indexOf(lastApp);
			while(++appIdx < lastAppList.size() && isAppLauncher(lastAppList.get(appIdx)));
			if (appIdx < lastAppList.size()) {
				lastApp = lastAppList.get(appIdx);
				doMakePrev();
				doMakeNext();
				// and make our history list too
				historyAppList.remove(lastApp);
				// the new placed one should be first
				historyAppList.add(0, lastApp);
				for (String hist:historyAppList) {
					Log.d(LOG_TAG, "History " + hist);
				}
				Log.d(LOG_TAG, "Prev pkg: " + lastApp);
				callTask(context);
				packagesReady = false;
			}
		}
	}

	/**
	 * Brings lastApp to the front. Below Lollipop, a matching recent task is relaunched from its
	 * launch intent when its id is negative, or moved to the front otherwise. From Lollipop on,
	 * the package is handed to RunAppActivity in the "package" extra.
	 */
	@TargetApi(21)
	private static void callTask(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

			ActivityManager am = (ActivityManager) (context.getSystemService(Context.ACTIVITY_SERVICE));
			List<ActivityManager.RecentTaskInfo> infos = am.getRecentTasks(Integer.MAX_VALUE, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
			// There is no break, so every recent task with that package is handled.
			for (int i = 0; i < infos.size(); i++) {
				if (infos.get(i).baseIntent.getComponent().getPackageName().equals(lastApp)) {
					// a negative id means the task is not running
					int taskId = infos.get(i).id;
					Log.d(LOG_TAG, "Task id " + taskId);
					if (taskId < 0) {
						Log.d(LOG_TAG, "Creating new " + lastApp);
						PackageManager pm = context.getPackageManager();
						Intent intent = pm.getLaunchIntentForPackage(infos.get(i).baseIntent.getComponent().getPackageName());
						if (intent != null) {
							intent.addCategory(Intent.CATEGORY_LAUNCHER);
							context.startActivity(intent);
						}
					} else {
						Log.d(LOG_TAG, "Popping up old " + lastApp);
						am.moveTaskToFront(infos.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
					}
				}
			}
		} else {
			Intent intent = new Intent(context, RunAppActivity.class);
			// startActivity needs NEW_TASK when the context is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("package", lastApp);
			context.startActivity(intent);
		}
	}


}
