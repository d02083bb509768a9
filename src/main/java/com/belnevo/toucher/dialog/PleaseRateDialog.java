/*
 * Shows a dialog that either asks for a star rating or, in support mode, collects a message, and
 * then opens the app's store page or a prepared email. onCreateDialog builds the view and wires
 * the text, spinner and rating listeners. It attaches the real button handlers in onShow, so
 * clicks do not close the dialog by themselves. In star mode, more than three stars opens the
 * store, one to three switches to a message stage through editMessage, and Back returns through
 * setStars; rating.isEnabled() marks which stage is active. sendMessage builds the email with
 * details from getDeviceInfo, and setDate stores the next-show time, or -1, in tray preferences.
 */
package com.belnevo.toucher.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnevo.toucher.MainActivity;
import com.belnevo.toucher.Rchooser;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.grandcentrix.tray.TrayAppPreferences;

/**
 * All setters must be called before the dialog is shown, because onCreateDialog reads these fields
 * once when it builds the view.
 */
public class PleaseRateDialog extends DialogFragment{
	
	/**
	 * When false, onCreateDialog hides the cbNewer checkbox from the start.
	 */
	private boolean showLater = true;
	/**
	 * True gives the star flow; false gives support mode, where the rating is hidden, the message
	 * field shows at once and the positive button sends mail.
	 */
	private boolean showStars = true;
	private Activity thisActivity;
	Dialog dialog;
	/**
	 * Index of the chosen theme. It indexes rating_array_mail_themes for the label and
	 * mail_themes_send for the email subject, so the two arrays must have matching order and
	 * length.
	 */
	private int theme = 0; // подсказка при написании письма
	private EditText mailText;

	private TextView mailHead;
	private CheckBox cbNewer;
	private TextView tvData;
	RatingBar rating;
	/**
	 * Whole-star count copied from the rating listener, 0 to 5. sendMessage adds it to the subject
	 * in star mode.
	 */
	int rateMark = 0;
	AlertDialog.Builder bldr;
	/**
	 * -1 means no fixed message, so onCreateDialog picks a random entry from
	 * dialog_please_rate_message.
	 */
	private int messageId = -1;
	/**
	 * In support mode onCreateDialog replaces this with the support title, whatever setTitleId
	 * passed.
	 */
	private int titleId = Rchooser.getStringR("dialog_please_rate_title");
	private TextView mailThemeTv;
	private LinearLayout mailTheme;
	private Spinner mailThemeSpin;
	/**
	 * Kept in fields so the onShow listener can attach them to the real buttons.
	 */
	View.OnClickListener posListener = null; 
	DialogInterface.OnClickListener negListener = null;
	/**
	 * The only request code onActivityResult reacts to.
	 */
	public final int REQUEST_CODE = 1;
	private long call_time;
	private int starsQty = -1; // по умолчанию не переданно
	/**
	 * Together with starsQty >= 0, this restores the message stage with this text already typed.
	 */
	String messageText = null;
	
	FragmentManager fragmentManager;
	public void setFragmentManager(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}
	public void setStarsQty(int starsQty) {
		this.starsQty = starsQty;
	}
	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}


	// не отображать позднее
	public void setShowLater(boolean showLater){
		this.showLater = showLater;
	}

	// показать звезды (для первого запроса оценки true, для помощи false)
	public void setShowStars(boolean showStars){
		this.showStars = showStars;
	}
	public void setMessageId(int messageId) {
		// Ids of zero or below are ignored, which keeps the random-message default.
		if (messageId > 0)
		this.messageId = messageId;
	}
	public void setTitleId(int titleId) {
		// Accepts 0 and above; a negative id leaves the current title.
		if (titleId >= 0)
			this.titleId = titleId;
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Cached for the callbacks below, which use it instead of getActivity().
		thisActivity = getActivity();
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(Rchooser.getLayoutR("dialog_rate"), null, false);
		String textData;
		if (messageId > 0)
			textData = getResources().getString(messageId);
		else {
		String[] texts = getResources().getStringArray( Rchooser.getArrayR("dialog_please_rate_message"));
		// Picks one entry uniformly at random; nextInt throws if the array is empty.
		textData = texts[new Random().nextInt(texts.length)];
		}
		tvData = (TextView) view.findViewById(Rchooser.getIdR("dialog_yes_no_tv_data"));
		mailHead = (TextView) view.findViewById(Rchooser.getIdR("tv_mail_body"));
		// In star mode the hint header starts hidden, because the message field only appears in
		// the message stage.
		if (showStars)
			mailHead.setVisibility(View.GONE);
		mailText = (EditText) view.findViewById(Rchooser.getIdR("et_mail_body"));
		mailText.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Only support mode ties Send to the text length, and it enables Send from 11
				// characters: 10 characters keep it disabled, 11 enable it.
				if (!showStars) {
					if (!(mailText.getText().length() > 10))
						((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					else
						((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				}
				// The header acts as a placeholder and shows only while the field is empty.
				if (s.length() != 0)
					mailHead.setVisibility(View.GONE);
				else
					mailHead.setVisibility(View.VISIBLE);		
			}
		});
		
		mailTheme = (LinearLayout)view.findViewById(Rchooser.getIdR("ll_mail_theme"));
		mailThemeSpin = (Spinner) view.findViewById(Rchooser.getIdR("sp_mail_theme"));
		mailThemeTv = (TextView) view.findViewById(Rchooser.getIdR("tv_mail_theme"));
		// Starts with the label of theme 0 until the spinner reports a selection.
		mailThemeTv.setText(getResources().getStringArray(Rchooser.getArrayR("rating_array_mail_themes"))[theme]);
		LinearLayout mailThemeSel = (LinearLayout)view.findViewById(Rchooser.getIdR("ll_mail_theme"));
		// Tapping the whole theme row opens the spinner's popup, so the text view stands in for
		// the spinner.
		mailThemeSel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mailThemeSpin.performClick();
			}
		});
		mailThemeSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
					theme = position;
					mailThemeTv.setText(getResources().
							getStringArray(Rchooser.getArrayR("rating_array_mail_themes"))[theme]);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		cbNewer = (CheckBox)view.findViewById(Rchooser.getIdR("dialog_yes_no_cb_newer"));
		rating = (RatingBar) view.findViewById(Rchooser.getIdR("rating_bar"));
		// A step of 1 with a maximum of 5 limits ratings to whole stars from 0 to 5, so the int
		// cast below loses nothing.
		rating.setStepSize(1.0f);
		rating.setMax(5);
		rating.setProgress(0);
		rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener(){
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rate,
					boolean fromUser) {
				rateMark = (int)rate;
				// With no stars the positive button is disabled; any star enables it.
				if(rateMark == 0)
					((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)
						.setEnabled(false);
				else
					((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)
					.setEnabled(true);
			}});
		if (!showLater)
			cbNewer.setVisibility(View.GONE);
		tvData.setText(textData);
		if (!showStars) {
			rating.setEnabled(false);
			rating.setVisibility(View.GONE);
			tvData.setVisibility(View.GONE);
			mailText.setVisibility(View.VISIBLE);
			mailTheme.setVisibility(View.VISIBLE);
			titleId = Rchooser.getStringR("dialog_support_title");
		}
		bldr = new AlertDialog.Builder(getActivity());
		bldr.setTitle(titleId);
        bldr.setView(view);
		posListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts only when a star is set or in support mode. In the star stage, 4 or 5 stars
				// open the store page and dismiss, while 1 to 3 stars switch to the message stage.
				// Otherwise the typed message is handled: support mode always sends, and star mode
				// sends only from 10 characters.
				if(    ((rating != null)
						&& !(rating.getProgress() == 0))
						|| !showStars) {
					if (rating.isEnabled() && rating.getVisibility()==View.VISIBLE) {
						if (rateMark > 3) {
							Intent intent =new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
									+ thisActivity.getApplicationInfo().packageName));
							try {
								startActivity(intent);
								// The time is recorded only when the store opened; if no app
								// handles the link, the error is logged and the dialog still
								// dismisses.
								MainActivity.please_rate_call_time = System.currentTimeMillis();
							}
							catch (android.content.ActivityNotFoundException anfe) {
								anfe.printStackTrace(); 
							}

							dismiss();
							} else
							if (rateMark > 0) 
								editMessage();
							else
								if ((rateMark == 0) && !showStars)
								((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
						} else {
						// This condition reduces to star mode with fewer than 10 characters, which
						// is left to the confirmation below.
						if (!(!(mailText.getText().length() < 10) || !showStars)) {
							// пока не делаем ничего
						} else {
							sendMessage();
							dismiss();
						}
						// Short text in star mode asks for confirmation. This needs
						// fragmentManager. Back calls StartRate; Send mails the text.
						if ((showStars)
								&& (mailText.getText().length() < 10)
								&& (fragmentManager != null)
								) {
							DialogCreator.StopRate(thisActivity);
							YesNoDialog confirmDialog = new YesNoDialog();
							confirmDialog.setTextId(Rchooser.getStringR("mail_you_sure"));
							confirmDialog.setHeadId(Rchooser.getStringR("mail_you_sure_head"));
							confirmDialog.setNoId(Rchooser.getStringR("dialog_send"));
							// This button dismisses this dialog and sends the message 200 ms
							// later. As after a longer message, the thanks follow on return.
							// StopRate may have dismissed this dialog already, so sendMessage
							// works through thisActivity.
							confirmDialog.setNoClick(new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
									PleaseRateDialog.this.dismiss();
									
									// Created on the click's thread, the UI thread, so the delayed
									// send runs there too.
									Handler handler = new Handler();
									Runnable r = new Runnable() {
									    public void run() {
									    	sendMessage();
									    }
									};
									handler.postDelayed(r, 200);
								}});
							confirmDialog.setYesId(Rchooser.getStringR("dialog_back"));
							confirmDialog.setYesClick(new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
									DialogCreator.StartRate(thisActivity);
								}});

							confirmDialog.show(fragmentManager, "tag_confirm_dialog");
						}
						
					}
				}
			}}; 

		bldr.setPositiveButton(showStars ?
				Rchooser.getStringR("dialog_title_rate")
				: Rchooser.getStringR("dialog_send")			
				, null);
		// In the star stage, or in support mode, this stores the later date (star mode only),
		// calls StopRate and dismisses. In the message stage of star mode it returns to the stars
		// instead. Like posListener it is attached in onShow, so the dialog stays open for that.
		negListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (rating.isEnabled() || !showStars)
					{
						if (showStars)
							setDate(false);
						DialogCreator.StopRate(thisActivity);
						dismiss();
					}
					else
						setStars();
					}};

		view.post(new Runnable() {
			@Override
			public void run() {
				// A star count passed in means the dialog reopens in the message stage, so Send is
				// enabled and the negative button reads Back. Otherwise Send stays disabled until
				// a star is chosen.
				if(starsQty > 0) {
					((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)
					.setText(Rchooser.getStringR("dialog_send"));
					((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setText(Rchooser.getStringR("dialog_back"));
				} else  {
					((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}
				}});


		bldr.setNegativeButton(
				showStars ?
				Rchooser.getStringR("dialog_please_rate_later")
				: Rchooser.getStringR("dialog_hide")
				, negListener);

		dialog = bldr.create();
		// The buttons exist only once the dialog is shown, so their click handlers and the positive
		// label are set here.
		dialog.setOnShowListener(new DialogInterface.OnShowListener(){
			@Override
			public void onShow(DialogInterface arg0) {
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)
				.setText(showStars ?
				Rchooser.getStringR("dialog_title_rate")
				: Rchooser.getStringR("dialog_send"));
			((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(posListener);
			((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					negListener.onClick(dialog, AlertDialog.BUTTON_NEGATIVE);
				}});
			}});

		// Restores a previous message stage. This needs a star count (the default -1 means none)
		// and text. Deferred like the runnable above, since the rating listener and editMessage use
		// the buttons, which exist only once the dialog is shown.
		if( starsQty >= 0 && messageText != null) {
			view.post(new Runnable() {
				@Override
				public void run() {
					// setRating fires the rating listener, which sets rateMark and enables the
					// button before editMessage relabels it.
					rating.setRating(starsQty);
					mailText.setText(messageText);
					editMessage();
				}});
		}
		return dialog;
	}


	/**
	 * Switches to the message stage. Disabling the rating is how posListener and negListener tell
	 * this stage from the star stage. The never box is hidden here and setStars does not bring it
	 * back.
	 */
	private void editMessage() {
		rating.setEnabled(false);
		tvData.setVisibility(View.GONE);
		mailText.setVisibility(View.VISIBLE);
		mailTheme.setVisibility(View.VISIBLE);
		if (mailText.getText().length() == 0)
			mailHead.setVisibility(View.VISIBLE);
		else
			mailHead.setVisibility(View.GONE);			
		if (cbNewer.getVisibility() == View.VISIBLE)
			cbNewer.setVisibility(View.GONE);
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)
			.setText(Rchooser.getStringR("dialog_send"));
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setText(Rchooser.getStringR("dialog_back"));
			// In support mode Send starts disabled until the text watcher sees more than 10
			// characters.
			if (!showStars)
			((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}
	/**
	 * Returns to the star stage. Re-enabling the rating makes both button handlers treat clicks as
	 * star-stage clicks again, and rateMark keeps its previous value.
	 */
	private void setStars() {	
		rating.setEnabled(true);
		tvData.setVisibility(View.VISIBLE);
		mailText.setVisibility(View.GONE);
		mailTheme.setVisibility(View.GONE);
		mailHead.setVisibility(View.GONE);			
		if (cbNewer.getVisibility() == View.VISIBLE)
			cbNewer.setVisibility(View.GONE);
		
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setText(Rchooser.getStringR("dialog_title_rate"));
		// The negative label is "later" in star mode and the close label otherwise.
		if (showStars)
			((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setText(Rchooser.getStringR("dialog_please_rate_later"));
		else
			((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setText(Rchooser.getStringR("timer_close"));
			if (!showStars)
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}
	
	private void sendMessage() {

		// Builds an email to the fixed support address; the message/rfc822 type asks for apps that
		// handle email messages.
		Intent email = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
		email.setType("message/rfc822");
		email.putExtra(Intent.EXTRA_EMAIL, new String[] {"info@support.example"});
		String subjectPrefix = "Toucher ";
			try {
				// The subject is the prefix, the version name, the theme entry and, in star mode,
				// the rating. For example, 2 stars in star mode make it end in " (Rating 2)".
				email.putExtra(Intent.EXTRA_SUBJECT, 
						subjectPrefix + thisActivity.getPackageManager().getPackageInfo(thisActivity.getPackageName(), 0).versionName
						+ " "
						+ (thisActivity.getResources().
								getStringArray(Rchooser.getArrayR("mail_themes_send")))[theme] // тема отправляуемого письма
								+ (showStars ? (" (Rating " + rateMark + ")") : "")); // добавка к теме
			} catch (PackageManager.NameNotFoundException e) {
				// Without package info, the subject is the same but without the version.
				e.printStackTrace();
				email.putExtra(Intent.EXTRA_SUBJECT, 
						subjectPrefix
						+ (thisActivity.getResources().
								getStringArray(Rchooser.getArrayR("mail_themes_send")))[theme]
								+ (showStars ? (" (Rating " + rateMark + ")") : ""));
			}
		// The body is the typed text followed by the device block from getDeviceInfo.
		email.putExtra(Intent.EXTRA_TEXT, mailText.getText() + getDeviceInfo(thisActivity));
		PackageManager pm = thisActivity.getPackageManager();
		List<ResolveInfo> matches;

		matches = pm.queryIntentActivities(email, 0);
		ResolveInfo best = null;
		// Keeps the last match whose package ends in .gm or whose lowercased activity name
		// contains the marker tested here. That app is then launched directly; with no match, a
		// chooser is shown.
		for(final ResolveInfo info : matches) {               
			if (info.activityInfo.packageName.endsWith(".gm") || 
					info.activityInfo.name.toLowerCase().contains("gmail")) 
				best = info;
		}
		if (best != null)
			email.setClassName(best.activityInfo.packageName, best.activityInfo.name);

		try {
			if (best == null)
				thisActivity.startActivity(Intent.createChooser(email, "Choose an email client from..."));
			else
				thisActivity.startActivity(email);
			// In star mode the call time is set 5,000,000 ms, about 83 minutes, before now.
			if (showStars)
				MainActivity.please_rate_call_time = System.currentTimeMillis() - 5000000L;
		}
		catch (android.content.ActivityNotFoundException ex) {}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If more than 5000 ms passed since call_time, the prompt is turned off with -1. A quicker
		// return stores the current time, unless the never box is checked.
		if (requestCode == REQUEST_CODE) {
			if (System.currentTimeMillis() - call_time > 5000) {
				setDate(true);
			} else {
				setDate(false);
			}
			
			DialogCreator.StopRate(thisActivity);

		}
	}
	private void setDate(boolean TurnOff){
		// A checked never box forces the turn-off, the same as TurnOff; either way -1 is stored.
		setDate(cbNewer.isChecked() || TurnOff, thisActivity);
	}
	
	/**
	 * Stores -1 to turn the prompt off, or the current time otherwise. A stored -1 is never
	 * overwritten, so once turned off it stays off; a missing key reads as 0 and is written.
	 */
	public static void setDate(boolean TurnOff, Activity thisActivity){
		long time = -1;
		if (!TurnOff)
			time = System.currentTimeMillis();
		TrayAppPreferences tap = new TrayAppPreferences(thisActivity);
		long t = tap.getLong("reserv_pref_rate_show_date", 0);
		if (t != -1)
			new TrayAppPreferences(thisActivity).put("reserv_pref_rate_show_date", time);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}


	/**
	 * Returns a CRLF-separated block of app, device, screen and memory details for the mail body.
	 * extra is assigned only after the whole expression evaluates, so if package info fails, the
	 * empty string is returned.
	 */
	public String getDeviceInfo(Activity thisActivity) {
		String extra = new String();
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) thisActivity
				.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);

		try {
			// Diagonal in inches from the pixel sizes and dpi: 1080/400 = 2.7 and 1920/400 = 4.8,
			// so sqrt(7.29 + 23.04) = 5.507.
			String diag = ""
					+ Math.sqrt(Math.pow(thisActivity
							.getResources().getDisplayMetrics().widthPixels
							/ thisActivity.getResources().getDisplayMetrics().xdpi, 2)
							+ Math.pow(thisActivity.getResources()
									.getDisplayMetrics().heightPixels
									/ thisActivity.getResources().getDisplayMetrics().ydpi, 2));
			// Cuts the decimal string one digit after the point, so 5.507 becomes "5.5".
			diag = diag.substring(0, diag.indexOf(".") + 2);
			
			// Each storage line is added only when its environment variable is set.
			String extSt = System.getenv("EXTERNAL_STORAGE");
	        String secSt = System.getenv("SECONDARY_STORAGE");
	        String emuSt = System.getenv("EMULATED_STORAGE_TARGET");
			// "Key" holds characters 50 to 79 of the first signature's char string. "Total RAM" is
			// included only from Jelly Bean on, and "UUID" is a fresh random value on each call.
			extra = extra + "\r\n" + "\r\n" + "---------Info--------" + "\r\n"
					+ "Name: Toucher" + "\r\n"
					+ "Version: " + thisActivity.getPackageManager().getPackageInfo(thisActivity.getPackageName(), 
							0).versionName + "\r\n" 
							+ "Package: " + thisActivity.getPackageName() + "\r\n"
							+ "Country: " + determineCountry() + "\r\n"
							+ "Device: "
							+ android.os.Build.BRAND + " "
							+ android.os.Build.MODEL + "\r\n" 
							+ "Android: " + Build.VERSION.RELEASE
							+ "\r\n"
							+ "SDK: " + Build.VERSION.SDK_INT + "\r\n" 
							+ "ROM: " + Build.DISPLAY
							+ "\r\n" 
							+ (extSt != null ? "ExtStor: " + extSt + "\r\n" : "") 
							+ (secSt != null ? "SecStor: " + secSt + "\r\n" : "") 
							+ (emuSt != null ? "EmuStor: " + emuSt + "\r\n" : "") 
							+ "Key: "
							+ thisActivity.getPackageManager().getPackageInfo(thisActivity.getPackageName(), 
									PackageManager.GET_SIGNATURES)
									.signatures[0].toCharsString().subSequence(50, 80) + "\r\n"
									+ "Build: "
									+ Build.VERSION.INCREMENTAL + "\r\n" 
									+ "VerCode: "
									+ "" + thisActivity.getPackageManager().getPackageInfo(thisActivity.getPackageName(), 
											0).versionCode + "\r\n"
									+ "Device:" + Build.DEVICE + "\r\n" 
									+ "Board:" + Build.BOARD
									+ "\r\n" 
									+ "Board:" + Build.PRODUCT + "\r\n"
									+ "Density: " + thisActivity.getResources().getDisplayMetrics().density
									+ "\r\n" 
									+ "Dpi: " + thisActivity.getResources().getDisplayMetrics().densityDpi
									+ "\r\n"
									+ "Diagonal: " + diag + "\r\n" 
									+ "Screen: "
									+ thisActivity.getResources().getDisplayMetrics().widthPixels
									+ "x"
									+ thisActivity.getResources().getDisplayMetrics().heightPixels
									+ "\r\n"
									+ (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? "Total RAM: " + mi.totalMem
											+ "\r\n" : "") 
											+ "Free RAM: " + mi.availMem + "\r\n" 
											+ "Heap : " + Runtime.getRuntime().maxMemory()	+ "\r\n"
											+ "Device ID: " + Settings.Secure.getString(thisActivity.getContentResolver(), 
													Settings.Secure.ANDROID_ID) + "\r\n"
											+ "UUID: " + UUID.randomUUID().toString() + "\r\n";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return extra;
	}
		private String determineCountry() {

			try { 
				TelephonyManager manager =  (TelephonyManager)thisActivity.getSystemService(Context.TELEPHONY_SERVICE);        
				// Uses the SIM's country code in upper case. An empty code, or any exception,
				// gives "--".
				String s = manager.getSimCountryIso().toUpperCase(); 
				
				if( s != null && s.length() > 0){
					return s;}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return "--";
		}
}
