/*
 * A checkbox preference row that puts a lock icon to the left of the checkbox in the widget frame.
 * The icon is visible while the preference is not in pro state and INVISIBLE, keeping its space,
 * once it is. The icon is made once per row view and reused when that view is bound again. setPro
 * can be called before any bind; it then only records the flag, which onBindView applies later.
 */
package com.belnevo.toucher.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belnevo.toucher.Rchooser;

public class CheckBoxPreferencePro extends CheckBoxPreference {

    @TargetApi(21)
    public CheckBoxPreferencePro(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CheckBoxPreferencePro(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreferencePro(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreferencePro(Context context) {
        super(context);
    }

    CheckBox checkBox;
    ImageView imageView;

    boolean isPro = false;

    @Override
    protected void onBindView(View view) {
        // Persistence is switched off on every bind, so toggling the checkbox does not write
        // through the framework's preference storage.
        setPersistent(false);
        super.onBindView(view);
        LinearLayout llFrame = (LinearLayout)view.findViewById(android.R.id.widget_frame);
        // Horizontal orientation makes the inserted icon sit beside the checkbox rather than above
        // it.
        llFrame.setOrientation(LinearLayout.HORIZONTAL);
        checkBox = (CheckBox)llFrame.findViewById(android.R.id.checkbox);
        // A row view bound before already holds its image at index 0.
        if (llFrame.getChildAt(0) instanceof ImageView) {
            imageView = (ImageView) llFrame.getChildAt(0);
        } else {
            imageView = new ImageView(getContext());
            imageView.setImageDrawable(getContext().getResources().getDrawable(Rchooser.getDrawableR("settings_ic_pro_locked")));
            llFrame.addView(imageView, 0);
        }
        // Reapplies the stored flag, because a setPro call made before the first bind had no
        // imageView to update.
        setPro(isPro);
    }

    public void setPro(boolean isPro) {
        this.isPro = isPro;
        if(isPro) {
            if(imageView != null) {
                imageView.setVisibility(View.INVISIBLE);
            }
        } else {
            if(imageView != null) {
                imageView.setVisibility(View.VISIBLE);
            }
        }
    }
}
