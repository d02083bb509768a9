/*
 * Shows a help screen with an icon and a description for each of the three gesture operations held
 * in StickSettings: tap, double tap and long double tap. Each icon comes from a named drawable
 * when Operations.getIconByOperation returns a name. Otherwise the operation string is looked up
 * as an application package. The OK button closes the screen.
 */
package com.belnevo.toucher;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class HelpActivity extends Activity {

    private Activity thisActivity;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is locked to portrait, following the sensor between upright and upside-down.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        thisActivity = this;

        setContentView(Rchooser.getLayoutR("help_activity"));

        ImageView iv1 = (ImageView) findViewById(Rchooser.getIdR("operation_1"));
        ImageView iv2 = (ImageView) findViewById(Rchooser.getIdR("operation_2"));
        // The third row uses the "_4" ids and shows the long double tap operation.
        ImageView iv3 = (ImageView) findViewById(Rchooser.getIdR("operation_4"));
        // A null icon name sends the operation string to getApplicationIcon; if that lookup fails
        // the exception is ignored and the view keeps whatever image the layout gave it.
        String iconName = Operations.getIconByOperation(StickSettings.tapOperation);
        if (iconName != null)
            iv1.setImageDrawable(getResources().getDrawable(Rchooser.getDrawableR(iconName)));
        else
            try {
                iv1.setImageDrawable(getPackageManager().getApplicationIcon(StickSettings.tapOperation));
            } catch (Exception ignored) {
            }

        iconName = Operations.getIconByOperation(StickSettings.doubleTapOperation);
        if (iconName != null)
            iv2.setImageDrawable(getResources().getDrawable(Rchooser.getDrawableR(iconName)));
        else
            try {
                iv2.setImageDrawable(getPackageManager().getApplicationIcon(StickSettings.doubleTapOperation));
            } catch (Exception ignored) {
            }

        iconName = Operations.getIconByOperation(StickSettings.longDoubleTapOperation);
        if (iconName != null)
            iv3.setImageDrawable(getResources().getDrawable(Rchooser.getDrawableR(iconName)));
        else
            try {
                iv3.setImageDrawable(getPackageManager().getApplicationIcon(StickSettings.longDoubleTapOperation));
            } catch (Exception ignored) {
            }


        TextView tv1 = (TextView) findViewById(Rchooser.getIdR("operation_text_1"));
        TextView tv2 = (TextView) findViewById(Rchooser.getIdR("operation_text_2"));
        TextView tv3 = (TextView) findViewById(Rchooser.getIdR("operation_text_4"));

        tv1.setText(Operations.getDescriptionByOpCode(thisActivity, StickSettings.tapOperation));
        tv2.setText(Operations.getDescriptionByOpCode(thisActivity, StickSettings.doubleTapOperation));
        tv3.setText(Operations.getDescriptionByOpCode(thisActivity, StickSettings.longDoubleTapOperation));

        Button b = (Button) findViewById(Rchooser.getIdR("ask_back"));
        // The button shows the system OK string, replacing any text set in the layout.
        b.setText(android.R.string.ok);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
