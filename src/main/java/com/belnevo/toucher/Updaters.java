/*
 * Holds one globally shared Handler, assigned and used by other code.
 */
package com.belnevo.toucher;

import android.os.Handler;

public class Updaters {
	
	public static Handler DialogShopUIUpdate;
}
