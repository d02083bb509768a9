/*
 * Keeps one ongoing notification whose custom layout has close, settings, hide and show buttons,
 * each sending a command intent to StickService. The constructor and showWidgets call init, which
 * builds a minimum-priority, non-clearable notification whose tap starts StickService, attaches
 * the layout and posts it. setHideToHide and setHideToShow switch which of the hide and show
 * buttons is visible, change the status text and post again under the same id. hideWidgets posts a
 * bare icon-only notification under that id, drops the held one and resets shown.
 */
package com.belnevo.toucher;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Handles showing notifications
 */
public class NotificationWidget {
    /**
     * Every notify call in this class uses this id, so each post replaces the current notification
     * instead of adding a second one.
     */
    public int WIDGET_NOTIFICATION_ID = 1;
    Notification mNotification;
    NotificationManager mNotificationManager;
    int mUpdateSecondsTimerId = 0;
    protected RemoteViews widgetView = null;
    private boolean flagDenySeconds = false;
    public boolean hidden = true;
    public boolean shown = false;

    /**
     * Optional callback that init runs once the notification object exists, before its flags and
     * layout are set and before it is posted.
     */
    public Runnable notifWidgCreated = null;

    public boolean isFlagDenySeconds() {
        return flagDenySeconds;
    }

    public void setFlagDenySeconds(boolean flagDenySeconds) {
        this.flagDenySeconds = flagDenySeconds;
    }

    @Override
    protected void finalize() throws Throwable {
        mUpdateSecondsTimerId = 0;
        super.finalize();
    }

    private Context mContext;

    public NotificationWidget(Context context) {
        mContext = context;
        init();
    }

    public void showWidgets() {
        // Clearing the held notification makes init build a new one instead of reusing it.
        mNotification = null;
        shown = true;
        init();
    }


    public void hideWidgets() {
        // This notification has no content intent or custom view, so posting it under the same id
        // leaves only the app icon showing.
        Notification.Builder mBuilder = new Notification.Builder(mContext);

        if (mNotificationManager == null)
            mNotificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder.setPriority(Notification.PRIORITY_MIN).setSmallIcon(Rchooser.getDrawableR("app_icon")).setWhen(System.currentTimeMillis());
        mNotification = mBuilder.build();
        // A failure to post is printed rather than thrown, so hiding never fails at the caller.
        try { 
            mNotificationManager.notify(WIDGET_NOTIFICATION_ID, mNotification);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With the notification dropped, the next init call builds a fresh one.
        mNotification = null;
        shown = false;
    }

    /**
     * Returns null after hideWidgets until init runs again.
     */
    public Notification notification() {
        return mNotification;
    }


    public void init() {
        if (mNotificationManager == null) {
            mNotificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        }
        Intent resultIntent = new Intent(mContext, StickService.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with request code 0 for this
        // service intent, so only the newest one stays valid.
        PendingIntent notifyIntent =
                PendingIntent.getService(
                        mContext,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT
                );
        if (mNotification == null) {
            mNotification = new Notification.Builder(mContext)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setSmallIcon(Rchooser.getDrawableR("app_icon"))
                    .setContentIntent(notifyIntent)
                    .setWhen(System.currentTimeMillis())
                    .build();
        }
        if ((notifWidgCreated != null) && (mNotification != null)) notifWidgCreated.run();
        // FLAG_NO_CLEAR keeps the notification from being removed when the user clears all
        // notifications.
        mNotification.flags = mNotification.flags | Notification.FLAG_NO_CLEAR;
        // The layout is attached before updateSkin posts, so the first post already shows the
        // custom view.
        setNotificationView();
        updateSkin(null);

    }

    public void setNotificationView() {
        widgetView = new RemoteViews(
                mContext.getPackageName(),
                Rchooser.getLayoutR("notification")
        );
        setCommand(mContext, widgetView, Constants.SERVICE_COMMAND_CLOSE, Rchooser.getIdR("notif_close"));
        setCommand(mContext, widgetView, Constants.SERVICE_COMMAND_SETTINGS, Rchooser.getIdR("notif_settings"));
        setCommand(mContext, widgetView, Constants.SERVICE_COMMAND_HIDE, Rchooser.getIdR("notif_hide"));
        // The show button is bound to the same HIDE command as the hide button.
        setCommand(mContext, widgetView, Constants.SERVICE_COMMAND_HIDE, Rchooser.getIdR("notif_show"));
        // This only changes the held object; nothing reaches the status bar until notify is
        // called.
        mNotification.contentView = widgetView;
    }

    public void setHideToHide() {
        // Hide button visible and show button gone, with the enabled text, marks the shown state.
        widgetView.setViewVisibility(Rchooser.getIdR("notif_hide"), View.VISIBLE);
        widgetView.setViewVisibility(Rchooser.getIdR("notif_show"), View.GONE);
        widgetView.setTextViewText(Rchooser.getIdR("notif_subtext"),
                mContext.getString(Rchooser.getStringR("notif_enabled")));
        mNotification.contentView = widgetView;
        // Posting under the fixed id updates the existing notification in place.
        mNotificationManager.notify(WIDGET_NOTIFICATION_ID, mNotification);
    }

    public void setHideToShow() {
        widgetView.setViewVisibility(Rchooser.getIdR("notif_hide"), View.GONE);
        widgetView.setViewVisibility(Rchooser.getIdR("notif_show"), View.VISIBLE);
        widgetView.setTextViewText(Rchooser.getIdR("notif_subtext"),
                mContext.getString(Rchooser.getStringR("notif_hidden")));
        mNotification.contentView = widgetView;
        mNotificationManager.notify(WIDGET_NOTIFICATION_ID, mNotification);
    }

    /**
     * Binds a click on the given view to a service intent carrying the command
     * as an extra
     */
    private void setCommand(Context context, RemoteViews views, int command, int toViewId) {
        Intent cmdInt = new Intent(mContext, StickService.class);
        cmdInt.setAction("com.belnevo.toucher.command");
        cmdInt.putExtra("command", command);
        // The command value is the request code, so each command gets its own pending intent.
        // Extras do not count when Android matches pending intents, so with a shared code a later
        // command would reuse an earlier one with its old extra.
        PendingIntent pi = PendingIntent.getService(context, command, cmdInt,
                0);
        views.setOnClickPendingIntent(toViewId, pi);
    }

    /**
     * Re-posts the current notification
     */
    private void updateSkin(Intent intent) {
        mNotificationManager.notify(WIDGET_NOTIFICATION_ID, mNotification);
    }
}
