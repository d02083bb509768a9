/*
 * Shows a title resource above the text of one asset file in a scrolling view. The caller sets
 * both through setHeadId and setTextFile before the fragment is shown. onSaveInstanceState writes
 * them under "head" and "file", and onCreateDialog reads them back, because a recreated fragment
 * does not get the setters called again.
 */
package com.belnevo.toucher.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A title and a scrolling text read from an asset file.
 */
public class BigTextDialog extends DialogFragment {

    /**
     * Taken as a string resource id by setTitle.
     */
    private int headId = 0;
    /**
     * Path inside the app's assets, opened with AssetManager.open.
     */
    private String textFile = null;

    public void setHeadId(int headId) {this.headId = headId;}

    public void setTextFile(String textFile) {this.textFile = textFile;}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // As in ThanksDialog, the title and the file survive a recreation.
        if (savedInstanceState != null) {
            headId = savedInstanceState.getInt("head", headId);
            textFile = savedInstanceState.getString("file", textFile);
        }

        // readLine strips line ends, so each line gets '\n' back: a file with lines "a" and "b"
        // gives "a\nb\n".
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(getActivity().getAssets().open(textFile), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 16 dp in pixels, truncated: 32 px at density 2.0, 24 px at 1.5.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        TextView tvText = new TextView(getActivity());
        tvText.setPadding(pad, pad, pad, pad);
        tvText.setText(text);
        // The ScrollView lets a text taller than the dialog be scrolled.
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(tvText);

        AlertDialog.Builder bldr = new AlertDialog.Builder(getActivity());
        bldr.setTitle(headId);
        bldr.setView(scroll);
        bldr.setPositiveButton(android.R.string.ok, null);
        return bldr.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreateDialog.
        outState.putInt("head", headId);
        outState.putString("file", textFile);
        super.onSaveInstanceState(outState);
    }
}
