/*
 * Builds the about screen. It installs the layout's toolbar as the activity's action bar,
 * underlines the site and contact texts, appends the installed version name and hides the pro
 * marker for non-premium users. Click handlers on the license text, the site row and the mail row
 * open a text dialog, a browser view intent and the support flow. The host must be a MainActivity,
 * because the activity is cast to it to set the toolbar.
 */
package com.belnevo.toucher.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnevo.toucher.MainActivity;
import com.belnevo.toucher.Rchooser;
import com.belnevo.toucher.dialog.BigTextDialog;
import com.belnevo.toucher.dialog.DialogCreator;

public class FragmentAbout extends Fragment {

    /**
     * Captured in onCreate and used later by the version lookup and the click handlers.
     */
    Activity thisActivity;

    /**
     * Attaches an empty arguments bundle; nothing in this class reads the arguments.
     */
    public static FragmentAbout newInstance()
    {
        FragmentAbout mFragmentAbout = new FragmentAbout();
        Bundle bundle = new Bundle();
        mFragmentAbout.setArguments(bundle);
        return mFragmentAbout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        thisActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(Rchooser.getLayoutR("fragment_about"), container, false);

        //set toolbar instead actionbar
        Toolbar myToolbar = (Toolbar) view.findViewById(Rchooser.getIdR("my_toolbar"));
        ((MainActivity) getActivity()).setSupportActionBar(myToolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle( Fragmenter.getInstance().getNameByClassName(getActivity(), getClass().getName()) );
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView tvSite = (TextView)view.findViewById(Rchooser.getIdR("tv_about_site"));
        SpannableString contentSite = new SpannableString(getString(Rchooser.getStringR("about_site_adress")));
        // The span covers the whole string, from index 0 to its length, with no flags.
        contentSite.setSpan(new UnderlineSpan(), 0, contentSite.length(), 0);
        tvSite.setText(contentSite);

        TextView tvContact = (TextView)view.findViewById(Rchooser.getIdR("tv_about_contact"));
        SpannableString contentContact = new SpannableString(getString(Rchooser.getStringR("about_contact_adress")));
        contentContact.setSpan(new UnderlineSpan(), 0, contentContact.length(), 0);
        tvContact.setText(contentContact);

        TextView version = (TextView) view.findViewById(Rchooser.getIdR("about_version_text"));
        try
        {
            // The layout's own label is kept and the version name is appended after a space. For
            // example, a label "Version" and a versionName "1.2" give "Version 1.2".
            version.setText(version.getText() + " " + thisActivity.getPackageManager().getPackageInfo(thisActivity.getPackageName(), 0).versionName);
        }
        catch(PackageManager.NameNotFoundException nnfe)
        {
            // If the package cannot be found, the label stays as inflated and shows no version.
            nnfe.printStackTrace();
        }

        TextView tvPro = (TextView) view.findViewById(Rchooser.getIdR("about_pro_marker"));
        // The marker is hidden only when the checker exists and reports no premium. When checker
        // is null, the marker keeps its layout visibility.
        if(MainActivity.checker != null)
            if (!MainActivity.checker.getPremium())
                tvPro.setVisibility(View.GONE);

        TextView tvLicText = (TextView)view.findViewById(Rchooser.getIdR("about_license_text"));
        tvLicText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BigTextDialog dialog = new BigTextDialog();
                dialog.setHeadId(Rchooser.getStringR("about_lib_license"));
                dialog.setTextFile("license.txt");
                // Shown through the activity's fragment manager under a fixed tag.
                dialog.show(thisActivity.getFragmentManager(), "tag_thanks_buy_dialog");
            }
        });

        LinearLayout llAboutSite = (LinearLayout)view.findViewById(Rchooser.getIdR("ll_about_site"));
        llAboutSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_VIEW with an http Uri lets the system pick an app that can open the page.
                Intent httpIntent = new Intent(Intent.ACTION_VIEW);
                httpIntent.setData(Uri.parse("http://www.vendor.example"));
                startActivity(httpIntent);
            }
        });

        LinearLayout llAboutMail = (LinearLayout)view.findViewById(Rchooser.getIdR("ll_about_mail"));
        llAboutMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Handling of the support contact is passed to DialogCreator with the captured
                // activity.
                DialogCreator.StartSupport(thisActivity);
            }
        });

        return view;

    }

}
