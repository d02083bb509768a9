package com.belnevo.toucher.standout;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin receiver (force-lock policy) that lets the stick lock the screen.
 */
public class DeviceAdminSample extends DeviceAdminReceiver {
}
