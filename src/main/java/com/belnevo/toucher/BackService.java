/*
 * An accessibility service that turns two started-intent actions into system global actions:
 * "action_back_button" presses Back and "action_notif" opens the notification shade. Before each
 * action it replaces the service configuration with a fresh AccessibilityServiceInfo that covers
 * all event types with generic feedback. It then returns START_NOT_STICKY, so the system does not
 * restart the service to redeliver that command. Accessibility events and interrupts are ignored,
 * because the service is only a route to performGlobalAction.
 */
package com.belnevo.toucher;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

public class BackService extends AccessibilityService {
	
    private final String LOG_TAG = getClass().getSimpleName();

	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) { }

	@Override
	public void onInterrupt() { }
	
	/**
	 * Holds the configuration last passed to setServiceInfo; each handled command overwrites it
	 * with a new instance.
	 */
	AccessibilityServiceInfo localAccessibilityServiceInfo;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent.getAction().equals("action_back_button")) {
		    localAccessibilityServiceInfo = new AccessibilityServiceInfo();
		    localAccessibilityServiceInfo.flags = AccessibilityServiceInfo.DEFAULT;
		    localAccessibilityServiceInfo.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
		    localAccessibilityServiceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
		    setServiceInfo(localAccessibilityServiceInfo);
		    Log.d(LOG_TAG, "Performing system back press");
		    // performGlobalAction only has effect while the user has enabled this service in the
		    // system accessibility settings.
		    performGlobalAction(GLOBAL_ACTION_BACK);
		    return START_NOT_STICKY;
		} else  if(intent.getAction().equals("action_notif")) {
		    localAccessibilityServiceInfo = new AccessibilityServiceInfo();
		    localAccessibilityServiceInfo.flags = AccessibilityServiceInfo.DEFAULT;
		    localAccessibilityServiceInfo.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
		    localAccessibilityServiceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
		    setServiceInfo(localAccessibilityServiceInfo);
		    Log.d(LOG_TAG, "Performing system back press");
		    performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
		    return START_NOT_STICKY;
		}
		// Any other action falls through to the default Service behaviour.
		return super.onStartCommand(intent, flags, startId);
	}
}
