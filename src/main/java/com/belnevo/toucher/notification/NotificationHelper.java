/*
 * Hands out one shared NotificationWidget, created on first request with the context passed then;
 * later contexts are ignored.
 */
package com.belnevo.toucher.notification;

import android.content.Context;

public class NotificationHelper{
    private NotificationWidget notificationWidget;
    private static NotificationHelper thisInstance=null;
    public static NotificationHelper getInstance(){
            if(thisInstance==null)thisInstance=new NotificationHelper();
            return thisInstance;
    }

    public NotificationWidget getNotification(Context context) {
        if(notificationWidget==null){
            notificationWidget=new NotificationWidget(context);
        }
        return notificationWidget;
    }
    /**
     * Lets callers check whether the widget exists without creating it as a side effect.
     */
    public boolean isNotifNull(){
        return notificationWidget==null;
    }
}
