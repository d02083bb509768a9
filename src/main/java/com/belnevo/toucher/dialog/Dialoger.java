/*
 * Turns command bits into showing or dismissing the rate, thanks, lack-of-internet and
 * AaarghDialog fragments on a given FragmentManager. Every show and dismiss runs in a Runnable
 * posted to a new Handler and reposts itself every 200 ms while MainActivity.isVisible is false,
 * so work waits until the activity is on screen. Fragment tags are checked to avoid showing a
 * second copy, and the fields keep the last dialog of each kind so dismiss methods can reach it.
 * The methods create Handlers with the calling thread's Looper, so they must be called from a
 * thread that has one, such as the main thread.
 */
package com.belnevo.toucher.dialog;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Handler;

import com.belnevo.toucher.MainActivity;
import com.belnevo.toucher.Rchooser;

public class Dialoger {
	private Activity thisActivity;
	public Dialoger(Activity actvty) {
		thisActivity = actvty;
		rateDialog = null;
		thanksDialog = null;
		lackDialog = null;
	}

	/**
	 * Last dialog shown of each kind; set to null once dismissed, and refilled from the
	 * FragmentManager by tag when a dismiss finds them null.
	 */
	PleaseRateDialog rateDialog = null;
	ThanksDialog thanksDialog = null;
	ThanksDialog lackDialog = null;

	// cmd is a bit set of dialog commands; the first matching bit wins
	public void chooseAndCreate(final Activity actvty, int cmd) {
		if ((cmd & 1) > 0) {
			rateDialog(actvty.getFragmentManager(), false, true);
		} else if ((cmd & 2) > 0) {
			rateDialog(actvty.getFragmentManager(), false, false);
		} else if ((cmd & 4) > 0) {
			rateDismiss(actvty.getFragmentManager());
		} else if ((cmd & 0x8) > 0) {
			lackOfInternetDialog(actvty.getFragmentManager());
		} else if ((cmd & 0x10) > 0) {
			lackOfInternetDismiss(actvty.getFragmentManager());
		} else if ((cmd & 0x20) > 0) {
			thanksForBuyingDialog(actvty.getFragmentManager());
		} else if ((cmd & 0x80) > 0) {
			thanksForDonatingDialog(actvty.getFragmentManager());
		} else if ((cmd & 0x100) > 0) {
			thanksForRatingDialog(actvty.getFragmentManager());
		} else if ((cmd & 0x40) > 0) {
			thanksForBuyingDismiss(actvty.getFragmentManager());
		} else if ((cmd & 0x200) > 0) {
			aaarghDialog(actvty.getFragmentManager());
		}
	}

	public void aaarghDialog(final FragmentManager mng) {
		final Handler aarghHand = new Handler();
		aarghHand.post(new Runnable() {
			@Override
			public void run() {
				if (MainActivity.isVisible) {
					// Clears the rate and thanks-for-buying dialogs before showing this one; both
					// dismissals are themselves posted and run after this Runnable returns.
					rateDismiss(mng);
					thanksForBuyingDismiss(mng);
					AaarghDialog dialog = new AaarghDialog();
					dialog.show(mng, "tag_aaargh_dialog");
				} else {
					aarghHand.postDelayed(this, 200);
				}				
			}
		});
	}
	public void lackOfInternetDialog(final FragmentManager mng) {
		final Handler reminderHand = new Handler();
		reminderHand.post(new Runnable() {
			@Override
			public void run() {
				if (MainActivity.isVisible) {
					boolean lackOnScreen = mng.findFragmentByTag("tag_internet_dialog") != null;
					// Shows the dialog only when no fragment with this tag exists; if one does,
					// the Runnable ends without retrying.
					if ((mng.findFragmentByTag("tag_internet_dialog") == null) && (!lackOnScreen)) {
						lackDialog = new ThanksDialog();
						lackDialog.setTextId(Rchooser.getStringR("dialog_internet_message"));
						lackDialog.setHeadId(Rchooser.getStringR("dialog_internet_title"));
						// OK goes through lackOfInternetDismiss so lackDialog is also cleared.
						lackDialog.setOknButtonListener(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								lackOfInternetDismiss(mng);
							}
						});
						lackDialog.show(mng, "tag_internet_dialog");
					}
				} else {
					reminderHand.postDelayed(this, 200);
				}
			}
		});
	}
	public void lackOfInternetDismiss(final FragmentManager mng) {
		// Falls back to the fragment found by tag, e.g. after the activity was recreated and the
		// field was lost.
		if (lackDialog == null) {
			lackDialog = (ThanksDialog) mng.findFragmentByTag("tag_internet_dialog");
		}
		if (lackDialog != null) {
			final Handler hand = new Handler();
			hand.post(new Runnable() {
				@Override
				public void run() {
					if (MainActivity.isVisible) {
						// Checked again because another posted dismissal may have run first and
						// cleared the field.
						if (lackDialog != null) {
							lackDialog.dismiss();
						}
						lackDialog = null;
					} else {
						hand.postDelayed(this, 200);
					}
				}
			});
		}
	}
	public void thanksForBuyingDialog(final FragmentManager mng) {
		final Handler thanksBuyHand = new Handler();
		thanksBuyHand.post(new Runnable() {
			@Override
			public void run() {
				boolean thanksForBuyingOnScreen = mng.findFragmentByTag("tag_thanks_buy_dialog") != null;
				boolean rateOnScreen = mng.findFragmentByTag("tag_rate_dialog") != null;
				// Three outcomes: visible and not shown yet shows it; not visible retries in 200
				// ms; visible but already shown ends with no retry.
				if ((MainActivity.isVisible) && (!thanksForBuyingOnScreen)) {
					if (rateOnScreen) {
						// A rate dialog found by tag but not held in the field is left on screen.
						if (rateDialog != null) {
							rateDialog.dismiss();
						}
					}
					thanksDialog = new ThanksDialog();
					thanksDialog.setOkRun(new Runnable() {
						@Override
						public void run() {
						}
					});
					thanksDialog.show(mng, "tag_thanks_buy_dialog");
				} else if (!MainActivity.isVisible) {
					thanksBuyHand.postDelayed(this, 200);
				}
			}
		});
	}
	public void thanksForBuyingDismiss(final FragmentManager mng) {
		if (thanksDialog == null) {
			thanksDialog = (ThanksDialog) mng.findFragmentByTag("tag_thanks_buy_dialog");
		}
		if (thanksDialog != null) {
			final Handler hand = new Handler();
			hand.post(new Runnable() {
				@Override
				public void run() {
					if (MainActivity.isVisible) {
						if (thanksDialog != null) {
							thanksDialog.dismiss();
						}
						thanksDialog = null;
					} else {
						hand.postDelayed(this, 200);
					}
				}
			});
		}
	}
	public void thanksForDonatingDialog(final FragmentManager mng) {
		final Handler thanksDonateHand = new Handler();
		thanksDonateHand.post(new Runnable() {
			@Override
			public void run() {
				boolean thanksForBuyingOnScreen = mng.findFragmentByTag("tag_thanks_buy_dialog") != null;
				boolean rateOnScreen = mng.findFragmentByTag("tag_rate_dialog") != null;
				if ((MainActivity.isVisible) && (!thanksForBuyingOnScreen)) {
					if (rateOnScreen) {
						if (rateDialog != null) {
							rateDismiss(mng);
						}
					}
					// Uses the same thanksDialog field as thanks for buying but a different tag,
					// so thanksForBuyingDismiss can also close this dialog while the field still
					// holds it, and the guard above does not see an earlier donate dialog.
					thanksDialog = new ThanksDialog();
					thanksDialog.setTextId(Rchooser.getStringR("dialog_donate_message"));
					thanksDialog.setOkRun(new Runnable() {
						@Override
						public void run() {
						}
					});
					thanksDialog.show(mng, "tag_thanks_donate_dialog");
				} else if (!MainActivity.isVisible) {
					thanksDonateHand.postDelayed(this, 200);
				}
			}
		});
	}
	public void thanksForRatingDialog(final FragmentManager mng) {
		final Handler thanksRateHand = new Handler();
		thanksRateHand.post(new Runnable() {
			@Override
			public void run() {
				if (MainActivity.isVisible) {
					// Kept in a local variable, so no dismiss method here reaches it, and no tag
					// check prevents showing it more than once.
					ThanksDialog dialog = new ThanksDialog();
					dialog.setTextId(Rchooser.getStringR("dialog_thanks_rate_message"));
					dialog.show(mng, "tag_thanks_rate_dialog");
				} else {
					thanksRateHand.postDelayed(this, 200);
				}
			}
		});
	}
	public void rateDialog(final FragmentManager mng, final boolean showLater, final boolean showStars) {
		// Defaults of -1 stars and null text are passed straight to PleaseRateDialog.
		rateDialog(mng, showLater, showStars, -1, null);
	}
	public void rateDialog(final FragmentManager mng, final boolean showLater,final boolean showStars, final int starsQty, final String text) {
		final Handler rateHand = new Handler();
		rateHand.post(new Runnable() {
			@Override
			public void run() {
				boolean thanksForBuyingOnScreen = mng.findFragmentByTag("tag_thanks_buy_dialog") != null;
				// A visible thanks-for-buying dialog blocks the rate dialog, and in that case the
				// request is dropped rather than retried.
				if ((MainActivity.isVisible) && (!thanksForBuyingOnScreen)) {
					boolean rateOnScreen = mng.findFragmentByTag("tag_rate_dialog") != null;
					if (!rateOnScreen) {
						rateDialog = new PleaseRateDialog();
						// The dialog is given the FragmentManager it is shown on before show is
						// called.
						rateDialog.setFragmentManager(mng);
						rateDialog.setShowLater(showLater);
						rateDialog.setShowStars(showStars);
						rateDialog.setStarsQty(starsQty);
						rateDialog.setMessageText(text);
						rateDialog.show(mng, "tag_rate_dialog");
					}
				} else if (!MainActivity.isVisible) {
					rateHand.postDelayed(this, 200);
				}
			}
		});
	}
	public void rateDismiss(final FragmentManager mng) {
		// Same fallback as the other dismiss methods: the field if set, otherwise the fragment
		// tagged tag_rate_dialog; if neither exists nothing is posted.
		if (rateDialog == null) {
			rateDialog = (PleaseRateDialog) mng.findFragmentByTag("tag_rate_dialog");
		}
		if (rateDialog != null) {
			final Handler hand = new Handler();
			hand.post(new Runnable() {
				@Override
				public void run() {
					if (MainActivity.isVisible) {
						if (rateDialog != null) {
							rateDialog.dismiss();
						}
						rateDialog = null;
					} else {
						hand.postDelayed(this, 200);
					}
				}
			});
		}
	}
}
