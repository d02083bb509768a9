/*
 * Stands in for Android's service lifecycle on top of what Robolectric records: deliver() takes
 * each startService intent in turn, creates one instance per service class on first sight, calls
 * onStartCommand and destroys services that were stopped or stopped themselves. Every instance
 * gets its own ServiceContext, which notes the receivers registered on it so destroy() can
 * unregister those left behind. get() exposes the live instances to tests. newProcess() and the
 * constructor set up per-test state: cleared statics, a default sector layout and an installed
 * home app.
 */
package com.belnevo.toucher;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.belnevo.toucher.fragments.Fragmenter;
import com.belnevo.toucher.notification.NotificationHelper;
import com.belnevo.toucher.preference.PrefGetter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the services that Robolectric records as started, the way Android would: one instance per
 * service class, created on its first start, handed each intent; a service that stopped itself is
 * destroyed.
 */
public class ServiceHost {
    /**
     * Keyed by service class name; an entry exists from the first start until the service is
     * stopped.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    /** A device has a home screen app: one is installed here. */
    public ServiceHost() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.launcher";
        info.activityInfo.name = "com.example.launcher.Home";
        // MAIN/HOME resolves to com.example.launcher.Home, so any lookup of the home app during a
        // test finds one.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(home, info);
    }

    /**
     * Each test is a new device: the app's process-wide singletons and statics start empty, as in a
     * new process, instead of holding the previous test's application.
     */
    static void newProcess() {
        // Each listed static is cleared, so the next use of those classes starts without anything
        // from the previous test.
        ReflectionHelpers.setStaticField(PrefGetter.class, "thisInstance", null);
        ReflectionHelpers.setStaticField(NotificationHelper.class, "thisInstance", null);
        ReflectionHelpers.setStaticField(Hint.class, "thisInstance", null);
        ReflectionHelpers.setStaticField(Fragmenter.class, "thisInstance", null);
        ReflectionHelpers.setStaticField(UStats.class, "thisContext", null);
        // UStats gets an empty history list and timeTop -1 rather than nulls.
        ReflectionHelpers.setStaticField(UStats.class, "historyAppList", new java.util.ArrayList<String>());
        ReflectionHelpers.setStaticField(UStats.class, "usageStatsListCache", null);
        ReflectionHelpers.setStaticField(UStats.class, "timeTop", -1L);
        Rchooser.mContext = null;
        MainActivity.checker = null;
        // The layout is swapped while holding sectorListSync, so the assignment waits for any
        // thread that holds that lock.
        synchronized (StickSettings.sectorListSync) {
            StickSettings.sectorList = defaultLayout();
        }
    }

    /** The default sector layout in new objects, as the app builds it. */
    static StickSettings.Sector[][] defaultLayout() {
        // Tests change the returned sectors, for instance their operations lists, so this must
        // never be the live StickSettings.sectorList.
        return ReflectionHelpers.callStaticMethod(StickSettings.class, "buildDefault");
    }

    /** Delivers every recorded start, also those that the delivered services make, then idles. */
    public void deliver() {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // At most 100 starts per call, which stops services that keep starting each other from
        // looping forever.
        for (int round = 0; round < 100; round++) {
            // Idling first lets runnables already posted record their own service starts before
            // the queue is read.
            ShadowLooper.idleMainLooper();
            Intent intent = app.getNextStartedService();
            // An empty queue ends delivery, but stopped services are reaped before returning.
            if (intent == null) {
                dropStopped();
                return;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            // Only the first intent for a class creates an instance; later intents, even ones
            // queued together, go to that same instance.
            if (controller == null) {
                controller = create(load(name), intent);
                running.put(name, controller);
            }
            // Flags and start id are 0, and the returned start mode is ignored.
            controller.get().onStartCommand(intent, 0, 0);
            // Reaping after each start means a service that stopped itself is destroyed before the
            // next intent, which would then create a new instance.
            dropStopped();
        }
        throw new AssertionError("services keep starting each other");
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T get(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls.getName());
        // Null when the class was never started or has already been destroyed.
        return controller == null ? null : (T) controller.get();
    }

    private void dropStopped() {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // Explicit stopService calls come first; a stop for a class with no running instance is
        // ignored.
        for (Intent stopped = app.getNextStoppedService(); stopped != null; stopped = app.getNextStoppedService()) {
            ServiceController<? extends Service> controller = running.remove(stopped.getComponent().getClassName());
            if (controller != null) destroy(controller);
        }
        // The keys are copied so entries can be removed during the loop without a
        // ConcurrentModificationException.
        for (String name : running.keySet().toArray(new String[0])) {
            ServiceController<? extends Service> controller = running.get(name);
            if (Shadows.shadowOf(controller.get()).isStoppedBySelf()) {
                running.remove(name);
                destroy(controller);
            }
        }
    }

    /** Android gives each service a context of its own; Robolectric would attach the application's. */
    private static ServiceController<? extends Service> create(Class<? extends Service> cls, Intent intent) {
        ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent);
        // The base context is replaced before create(), so onCreate and everything after it
        // register receivers through the recording wrapper.
        ReflectionHelpers.setField(ContextWrapper.class, controller.get(), "mBase",
                new ServiceContext(RuntimeEnvironment.getApplication().getBaseContext()));
        return controller.create();
    }

    /** As on Android, the receivers a destroyed service leaves registered on its context are unregistered. */
    private static void destroy(ServiceController<? extends Service> controller) {
        // Destroy runs first, so receivers the service unregisters in onDestroy have already left
        // the list.
        controller.destroy();
        ServiceContext context = (ServiceContext) controller.get().getBaseContext();
        // The leftovers are unregistered on the base context directly, skipping the override, so
        // the list is not changed while it is iterated.
        for (BroadcastReceiver receiver : context.receivers) context.getBaseContext().unregisterReceiver(receiver);
    }

    private static class ServiceContext extends ContextWrapper {
        /**
         * Receivers registered through this wrapper and not yet unregistered through it.
         */
        final List<BroadcastReceiver> receivers = new ArrayList<>();

        ServiceContext(Context base) {
            super(base);
        }

        @Override
        public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
            receivers.add(receiver);
            return super.registerReceiver(receiver, filter);
        }

        @Override
        public void unregisterReceiver(BroadcastReceiver receiver) {
            // The base call comes first, so a call that throws leaves the list as it was.
            super.unregisterReceiver(receiver);
            receivers.remove(receiver);
        }
    }

    private static Class<? extends Service> load(String name) {
        try {
            // Names come from recorded intents; a class that is not a Service fails the cast and a
            // missing class fails the test.
            return Class.forName(name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
