package com.belnevo.toucher;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

/**
 * No UI. The "package" extra names an app to bring forward, or is "cameraPerm" to ask for the
 * camera permission (its toast is left out when "notoast" is true). Finishes when done.
 */
public class RunAppActivity extends Activity {
    public final String LOG_TAG = getClass().getSimpleName();
    private static final int REQUEST_CAMERA = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pkg = getIntent().getStringExtra("package");
        if ("cameraPerm".equals(pkg)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!getIntent().getBooleanExtra("notoast", false))
                    Toast.makeText(this, getString(Rchooser.getStringR("run_camera_perm")), Toast.LENGTH_LONG).show();
                // Finishes in onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                return;
            }
        } else if (pkg != null) {
            // A launch intent starts a new task or brings the app's running task forward.
            Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
            if (intent != null) {
                Log.d(LOG_TAG, "Bringing forward " + pkg);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        finish();
    }
}
