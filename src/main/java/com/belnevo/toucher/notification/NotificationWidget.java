/*
 * Builds and posts the app's persistent minimum-priority notification, whose custom layout has
 * buttons that each send a command to StickService. The constructor and showWidgets build and post
 * it through init. hideWidgets replaces it under the same id with a bare notification, and
 * setHideToHide and setHideToShow switch which button and status text are visible before posting
 * again.
 */
package com.belnevo.toucher.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.belnevo.toucher.Constants;
import com.belnevo.toucher.Rchooser;
import com.belnevo.toucher.StickService;

public class NotificationWidget{
    /**
     * One id is used for every post, so each notify replaces the previous notification instead of
     * adding another.
     */
    public int WIDGET_NOTIFICATION_ID=1;
    int mUpdateSecondsTimerId=0;
    Notification mNotification;
    NotificationManager mNotificationManager;
    protected RemoteViews widgetView = null;
    private Context mContext;
    private boolean flagDenySeconds = false;
    public boolean hidden=true;
    /**
     * Set true by showWidgets and false by hideWidgets; hidden is not changed by this class.
     */
    public boolean shown=false;

    public boolean isFlagDenySeconds() {
        return flagDenySeconds;
    }

    public void setFlagDenySeconds(boolean flag) {
        this.flagDenySeconds = flag;
    }
    public NotificationWidget(Context mContext) {
        this.mContext = mContext;
        init();
    }
    @Override
    protected void finalize() throws Throwable {
        try {
            mUpdateSecondsTimerId = 0;
        } finally {
            super.finalize();
        }
    }
    /**
     * Clearing mNotification makes init build a new notification instead of reusing the old one.
     */
    public void showWidgets(){
        mNotification = null;
        shown=true;
        init();
    }
    /**
     * Posts a notification under the same id with no content intent and no custom view, then drops
     * the reference. Until init runs again, mNotification is null, so setHideToHide and
     * setHideToShow must not be called.
     */
    public void hideWidgets(){
        Notification.Builder builder= new Notification.Builder(mContext);
        if (mNotificationManager == null)mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotification = builder.setPriority(Notification.PRIORITY_MIN).setSmallIcon(Rchooser.getDrawableR("app_icon"))
                .setWhen(System.currentTimeMillis()).build();
        try {
            mNotificationManager.notify(WIDGET_NOTIFICATION_ID, mNotification);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        mNotification=null;
        shown=false;
    }
    public Notification notification(){
        return mNotification;
    }

    /**
     * Optional callback that init runs after the notification is built but before the no-clear
     * flag and custom view are applied.
     */
    public Runnable notifWidgCreated=null;
    /**
     * Safe to call repeatedly: an existing notification is reused, but its content view is rebuilt
     * and the whole notification is posted again each time.
     */
    public void init() {
        if (mNotificationManager == null)mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent resultIntent = new Intent(mContext, StickService.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code and
        // intent before creating this one.
        PendingIntent notifyIntent = PendingIntent.getService(mContext, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        if(mNotification==null) {
            Notification.Builder builder= new Notification.Builder(mContext);
            mNotification = builder.setPriority(Notification.PRIORITY_MIN).setSmallIcon(Rchooser.getDrawableR("app_icon"))
                    .setContentIntent(notifyIntent).setWhen(System.currentTimeMillis()).build();
        }
        if(notifWidgCreated!=null&&mNotification!=null)notifWidgCreated.run();
        // FLAG_NO_CLEAR keeps the notification from being removed by the user's clear-all action.
        mNotification.flags |= Notification.FLAG_NO_CLEAR;
        setNotificationView();
        updateSkin(null);
    }
    public void setNotificationView() {
        widgetView = new RemoteViews(mContext.getPackageName(), Rchooser.getLayoutR("notification"));
        setCommand(mContext, widgetView, Constants.SERVICE_COMMAND_CLOSE, Rchooser.getIdR("notif_close"));
        setCommand(mContext, widgetView, Constants.SERVICE_COMMAND_SETTINGS, Rchooser.getIdR("notif_settings"));
        setCommand(mContext, widgetView, Constants.SERVICE_COMMAND_HIDE, Rchooser.getIdR("notif_hide"));
        setCommand(mContext, widgetView, Constants.SERVICE_COMMAND_HIDE, Rchooser.getIdR("notif_show"));
        mNotification.contentView= widgetView;
    }
    /**
     * Both setHide methods edit the widgetView built by setNotificationView and post it again, so
     * init must have run first.
     */
    public void setHideToHide(){
        widgetView.setViewVisibility(Rchooser.getIdR("notif_hide"), View.VISIBLE);
        widgetView.setViewVisibility(Rchooser.getIdR("notif_show"), View.GONE);
        widgetView.setTextViewText(Rchooser.getIdR("notif_subtext"), mContext.getString(Rchooser.getStringR("notif_enabled")));
        mNotification.contentView= widgetView;
        mNotificationManager.notify(WIDGET_NOTIFICATION_ID, mNotification);
    }
    public void setHideToShow(){
        widgetView.setViewVisibility(Rchooser.getIdR("notif_hide"), View.GONE);
        widgetView.setViewVisibility(Rchooser.getIdR("notif_show"), View.VISIBLE);
        widgetView.setTextViewText(Rchooser.getIdR("notif_subtext"), mContext.getString(Rchooser.getStringR("notif_hidden")));
        mNotification.contentView= widgetView;
        mNotificationManager.notify(WIDGET_NOTIFICATION_ID, mNotification);
    }

    /**
     * The command is used both as the extra and as the request code. PendingIntents that differ
     * only in extras count as the same, so distinct request codes keep each button's command
     * apart.
     */
    private void setCommand(Context context, RemoteViews views, int command, int toViewId) {
        Intent cmdInt = new Intent(mContext, StickService.class);
        cmdInt.setAction("com.belnevo.toucher.command");
        cmdInt.putExtra("command", command);
        PendingIntent pi = PendingIntent.getService(context, command, cmdInt, 0);
        views.setOnClickPendingIntent(toViewId, pi);
    }

    /**
     * Posts the current notification again under the shared id.
     */
    private void updateSkin(Intent intent) {
        mNotificationManager.notify(WIDGET_NOTIFICATION_ID, mNotification);
    }

}
