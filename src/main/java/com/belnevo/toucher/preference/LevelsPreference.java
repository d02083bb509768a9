/*
 * A preference row whose seek bar picks a number of levels. The value is stored in Tray app
 * preferences under the key and re-read from PrefGetter's active levels on each bind. An optional
 * level limit caps the bar: dragging past it snaps back and, once per touch, opens the buy flow
 * through BuyRateButtons with the activity given to setActivity. A pro icon follows the result of
 * MainActivity.checker's query. The value is saved and the listener notified at the end of a drag,
 * or directly by setProgress.
 */
package com.belnevo.toucher.preference;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.belnevo.toucher.BuyRateButtons;
import com.belnevo.toucher.MainActivity;
import com.belnevo.toucher.Rchooser;
import com.belnevo.toucher.checker.NewChecker;

import net.grandcentrix.tray.TrayAppPreferences;

public class LevelsPreference extends Preference {
    SeekBar sb;
    ViewGroup viewParent;

    /**
     * Any value of zero or below, including the initial -1, means no cap.
     */
    private int levLimit = -1;
    private Activity thisActivity;

    public Activity getActivity() {
        return thisActivity;
    }

    public void setActivity(Activity activity) {
        this.thisActivity = activity;
    }

    public void setLevLimit(int levLimit) {
        this.levLimit = levLimit;
    }

    /**
     * Returns -1 until the first bind creates the seek bar.
     */
    public int getProgress() {
        if(sb != null)
            return sb.getProgress();
        else
            return -1;
    }

    /**
     * Saves and notifies even with no bound seek bar, so the value can be set in code before the
     * row is shown.
     */
    public void setProgress(int level) {
        if(sb != null) {
            sb.setProgress(level);
        }
        new TrayAppPreferences(getContext()).put(getKey(), level);
        if(getOnPreferenceChangeListener() != null)
            getOnPreferenceChangeListener().onPreferenceChange(this, level);
    }

    public LevelsPreference(Context context) {
        super(context);
    }

    public LevelsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LevelsPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    View view;
    Runnable postRun = null;
    /**
     * Only the last runnable is kept, and it is not cleared after running, so it runs again at the
     * end of every bind.
     */
    public void post(Runnable run) {
        postRun = run;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        // Inflates once per parent and reuses the view otherwise; persistence is turned off so
        // that only Tray storage holds the value.
        if(view == null || parent != viewParent) {
            setPersistent(false);
            LayoutInflater viewInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = viewInflater.inflate(Rchooser.getLayoutR("preference_levels"), parent, false);
            viewParent = parent;
        }
        return view;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        final int levels = PrefGetter.getInstance(getContext()).getActiveLevels();

        final ImageView proIcon = (ImageView)view.findViewById(Rchooser.getIdR("ivProIcon"));
        // A new listener is added on every bind, and each one holds the icon view of its own bind.
        MainActivity.checker.addQueryListener(new NewChecker.OnQueryFinished() {
            @Override
            public void queryResult(boolean result) {
                if(result) {
                    proIcon.setVisibility(View.INVISIBLE);
                } else {
                    proIcon.setVisibility(View.VISIBLE);
                }
            }
        });

        sb = (SeekBar) view.findViewById(Rchooser.getIdR("sbLevels"));
        sb.setProgress(levels);

        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            boolean showPro = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // With levLimit 3, a move to 5 resets the bar to 3; that reset fires
                // onProgressChanged again with 3, which passes the check.
                if(levLimit > 0 && seekBar.getProgress() > levLimit) {
                    seekBar.setProgress(levLimit);
                    // Only user moves, where b is true, open the buy flow, and showPro limits it
                    // to once per touch until onStartTrackingTouch clears it. The activity must
                    // have been set beforehand, or getActivity returns null here.
                    if(!showPro && b) {
                        showPro = true;
                        BuyRateButtons buyRateButtons = new BuyRateButtons();
                        buyRateButtons.setFragmentManager(getActivity().getFragmentManager());
                        buyRateButtons.buyClickFlow(getActivity());
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                showPro = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    new TrayAppPreferences(getContext()).put(getKey(), seekBar.getProgress());
                    if(getOnPreferenceChangeListener() != null)
                        getOnPreferenceChangeListener().onPreferenceChange(LevelsPreference.this, seekBar.getProgress());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Runs after the seek bar is wired, so the runnable can rely on sb being bound.
        if(postRun != null)
            postRun.run();
    }

    /**
     * Updates only the bar from the active levels; nothing is saved, since no drag ends, though
     * the level limit can still clamp the shown value.
     */
    public void update() {
        if(sb != null) {
            final int levels = PrefGetter.getInstance(getContext()).getActiveLevels();
            sb.setProgress(levels);
        }
    }
}
