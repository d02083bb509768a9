/*
 * Builds the ring-sector views of the stick's hint and the icon bitmaps shown in them. The class
 * is a single shared instance. updateSectors sizes and colours one CircleView per Sector, puts
 * them in the container, sets their visibility by level, and starts updateSectorIcons. That method
 * calls getOperationImage for every operation in the background, applies the bitmaps on the UI
 * thread, then a second task writes newly made bitmaps to the DiskCache and runs the caller's
 * Runnable. getOperationImage looks in the memory map first, then on disk, and otherwise decodes a
 * bundled drawable or draws an app icon, scaled through getCoeff. The memory map, the pending-save
 * map, the disk cache and the running task are shared state; sizeChanged resets all three caches.
 */
package com.belnevo.toucher;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belnevo.toucher.StickSettings.Sector;
import com.belnevo.toucher.preference.PrefGetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Hint {
	private String LOG_TAG = this.getClass().getSimpleName();
	
	/**
	 * Context from the first getInstance call; contexts passed to later getInstance calls are not
	 * stored.
	 */
	Context thisContext;
	private static Hint thisInstance;
	/**
	 * Ten MiB (1024*1024*10 = 10,485,760 bytes) of PNG files at quality 100. It is public, and the
	 * disk-save task replaces it with a new instance when it finds it closed.
	 */
	public DiskCache diskCache;
	/**
	 * Guards the memory map cache: getOperationImage holds it for its whole body, and sizeChanged
	 * holds it while swapping in a new map.
	 */
	private final Object iconSync = new Object();
	
	/**
	 * Shared by every instance; it holds the next view ID that generateViewId hands out, starting
	 * at 1.
	 */
	private static final AtomicInteger
        sNextGeneratedId = new AtomicInteger(1);
	
	private Hint(Context context) {
		thisContext = context;
		diskCache = new DiskCache(context, "iconcache", 1024*1024*10, Bitmap.CompressFormat.PNG, 100);
	}

	/**
	 * Creates the instance on the first call only.
	 */
	public static Hint getInstance(Context context) {
		if (thisInstance == null)
			thisInstance = new Hint(context);
		return thisInstance;
	}

	/**
	 * Makes every sector that has a view visible; sectors whose view is still null are skipped.
	 */
	public void unHideSectors(ArrayList<ArrayList<Sector>> sectorList) {
    	for (ArrayList<Sector> sectorPart:sectorList) {
    		for (Sector sector:sectorPart) {
    			if (sector.view != null) {
	       	    	sector.view.setVisibility(View.VISIBLE);
    			}
    		}
    	}
	}
	
	/**
	 * Same as the five-argument form with no Runnable to run after the icons are saved.
	 */
	public void updateSectorIcons(final Context context, final ArrayList<ArrayList<Sector>> sectorList, final boolean presentation, final float additionalScale) {
		updateSectorIcons(context, sectorList, presentation, additionalScale, null);
	}
	
	/**
	 * Keyed by the concatenation of the sector-icon key and the center-icon key. Entries are only
	 * added; the map is emptied only when sizeChanged replaces it.
	 */
	HashMap<String, DualBmp> cache = new HashMap<String, DualBmp>();
	/**
	 * Non-null while an icon update is pending. A call made during that time does nothing at all,
	 * and its postRun is never run.
	 */
	AsyncTask<Void, Void, Void> updateIcons = null;
	public void updateSectorIcons(final Context context, final ArrayList<ArrayList<Sector>> sectorList, final boolean presentation, final float additionalScale, final Runnable postRun) {
		if (updateIcons == null) {
			updateIcons = new AsyncTask<Void, Void, Void>() {
				ArrayList<CvBmp> setMap = new ArrayList<CvBmp>();
				@Override
				protected Void doInBackground(Void... params) {
					// The lock on StickSettings.sectorListSync is held for the whole walk, so any
					// other code locking that object waits until every icon has been built.
					synchronized(StickSettings.sectorListSync) {
				    	for (ArrayList<Sector> sectorPart:sectorList) {
				    		for (Sector sector:sectorPart) {
				    			// Position of the operation among those handled in this sector. It
				    			// indexes both the sector's iconBitmap list and the view's icon
				    			// slots.
				    			int cnt = 0;
				    			// Index 2 of an operation array holds the operation string. A
				    			// sector whose only operation is operation:nop gets an empty icon
				    			// list and adds nothing for its view.
				    			if (sector.operations.size() == 1 && sector.operations.get(0)[2].equals("operation:nop")) {
				    				sector.iconBitmap.clear();
				    			} else {
					    			for (String[] operations:sector.operations) {
					    				// Without a view nothing is recorded and cnt does not
					    				// advance.
					    				if (sector.view != null) {
					    					DualBmp bmps = getOperationImage(context, 
							    					operations, presentation, additionalScale);
							    			// Views are not touched here. The (index, view,
							    			// bitmap) triples are only collected here and applied
							    			// in onPostExecute on the UI thread.
							    			setMap.add(new CvBmp(cnt, sector.view, bmps.sectorBitmap));
							    			
							    			// An occupied slot is replaced with remove followed by
							    			// add at the same index, so the list size stays the
							    			// same. Example: with two entries, cnt 1 is replaced
							    			// and cnt 2 is appended.
							    			if (sector.iconBitmap.size() > cnt && sector.iconBitmap.get(cnt) != null) {
							    				sector.iconBitmap.remove(cnt);
							    				sector.iconBitmap.add(cnt, bmps.centerBitmap);
							    			} else {
							    				sector.iconBitmap.add(bmps.centerBitmap);
							    			}
							    			cnt++;
					    				}
					    			}
				    			}
				    		}
				    	}
					}
	    			
	    			return null;
				}

				// One pending change: the sector bitmap to place at slot idx of view cv.
				class CvBmp {
					public Bitmap bitmap;
					public CircleView cv;
					public int idx;
					
					public CvBmp(int idx, CircleView cv, Bitmap bitmap) {
						this.idx = idx;
						this.cv = cv;
						this.bitmap = bitmap;
					}
				}
				
				@Override
				protected void onPostExecute(Void result) {
			    	// Every view is emptied first, and then the collected bitmaps are inserted or
			    	// appended into it.
			    	for (ArrayList<Sector> sectorPart:sectorList) {
			    		for (Sector sector:sectorPart) {
			    			if (sector.view != null) {
								sector.view.clearIconBitmaps();
			    			}
			    		}
			    	}
			    	
					// Lists each view once, so a view with several operations has its arcs
					// recalculated and is redrawn only once.
					ArrayList<CircleView> updList = new ArrayList<CircleView>();
					for (CvBmp set:setMap) {
						if (set.cv.iconBitmap != null &&
								set.cv.iconBitmap.size() > set.idx &&
								set.cv.iconBitmap.get(set.idx) != null) {
							set.cv.insertIconBitmap(set.bitmap, set.idx, false);
						} else {
							set.cv.addIconBitmap(set.bitmap, false);
						}
						if (!updList.contains(set.cv)) {
							updList.add(set.cv);
						}
					}
					for (CircleView view:updList) {
						view.recalcArcs();
						view.invalidate();
					}
					// The save task starts only when newly made bitmaps are waiting. When nothing
					// is waiting, postRun is not run.
					if (cacheSaveList != null && cacheSaveList.size() > 0)
						new AsyncTask<Void, Void, Void>() {
	
							@Override
							protected Void doInBackground(Void... params) {
								if (cacheSaveList != null && cacheSaveList.size() > 0) {
									// While the disk cache reports closed, it is closed again and
									// reopened with the same settings, then the task waits 500 ms
									// and checks once more.
									while (diskCache.isClosed()) {
										Log.d(LOG_TAG, "Trying to save disk cache, but it's closed");
										try {
											diskCache.close();
											diskCache = new DiskCache(context, "iconcache", 1024*1024*10, Bitmap.CompressFormat.PNG, 100);
										} catch (Exception e) {
											e.printStackTrace();
										}
										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									// The pending bitmaps are written one key at a time, stopping
									// if the cache closes part way. The map is then dropped, and
									// the next getOperationImage call starts a new one.
									synchronized(syncCacheSaveList) {
										if (cacheSaveList != null) {
											Log.d(LOG_TAG, "Saving disk cache");
											for (String key:cacheSaveList.keySet()) {
												if (cacheSaveList != null && !diskCache.isClosed()) {
													diskCache.put(key, cacheSaveList.get(key));
												} else {
													break;
												}
											}
										}
										cacheSaveList = null;
										updateIcons = null;
									}
								}
								
								// Also reached when the map was emptied or dropped between the
								// check at 138 and this point.
								updateIcons = null;
								return null;
							}
							@Override
							protected void onPostExecute(Void result) {
								if (postRun != null) {
									postRun.run();
								}
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					// Cleared as soon as the save task is queued, so a new icon update can start
					// before that save has finished.
					updateIcons = null;
				}
			};
			updateIcons.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	

    /**
     * The two renderings of one operation: one for its hint sector and one for the stick's center.
     */
    public class DualBmp {
        public Bitmap sectorBitmap;
        public Bitmap centerBitmap;

        public DualBmp(Bitmap sectorBitmap, Bitmap centerBitmap) {
            this.sectorBitmap = sectorBitmap;
            this.centerBitmap = centerBitmap;
        }
    }

	/**
	 * Bitmaps made since the last disk save, each under its own sector or center key, which are
	 * the keys the disk lookup checks. Bitmaps found in memory or on disk are never added here.
	 */
	private HashMap<String, Bitmap> cacheSaveList;
	/**
	 * Guards cacheSaveList. getOperationImage takes it inside iconSync, while sizeChanged takes
	 * the two locks one after another.
	 */
	final Object syncCacheSaveList = new Object();
    /**
     * All five slots get the same string, so the slot 3 and 4 fallbacks see the same operation.
     */
    public DualBmp getOperationImage(Context context, String operation, boolean presentation, float additionalScale) {
    	return getOperationImage(context, new String[]{operation, operation, operation, operation, operation} , presentation, additionalScale);
    }
    
    /**
     * Index 2 of operations is the operation and indexes 3 and 4 are fallbacks used when it has no
     * icon. A string starting with "operation:" uses a bundled drawable; any other string is taken
     * as a package name and its app icon is drawn. The result is the shared cached pair on a hit,
     * or a new pair otherwise.
     */
    public DualBmp getOperationImage(Context context, String[] operations, boolean presentation, float additionalScale) {
    	synchronized(iconSync) {
    		synchronized(syncCacheSaveList) {
	    		if (cacheSaveList == null)
	    			cacheSaveList = new HashMap<String, Bitmap>();
    		}
	    	String operation = operations[2];
	    	Bitmap sectorBitmap = null, centerBitmap = null;
	    	// cenSize and secSize only feed the cache keys and the log lines. Example: outside
	    	// presentation, hint size 150, icon size 100 and scale 1 give secSize 15000; in
	    	// presentation they give 10000.
	    	int cenSize = (int) (PrefGetter.getInstance(context).getStickSize()*additionalScale);
	    	int hintSize = PrefGetter.getInstance(context).getHintSize();
			
			int secSize = (int)((presentation?100:hintSize)*(PrefGetter.getInstance(context).getHintIconSize()*additionalScale));
			// Size and colour are part of each key, so changing either preference gives new keys
			// rather than an old bitmap.
			String secCache = Utilities.hashKeyForDisk(operation + ":sec:" + secSize + ":col:"+PrefGetter.getInstance(context).getHintIconColor());
			String cenCache = Utilities.hashKeyForDisk(operation + ":cen:" + cenSize + ":col:"+PrefGetter.getInstance(context).getStickIconColor());
	    	
	    	// A hit returns the same DualBmp object every time.
	    	if (cache.containsKey(secCache+cenCache) && cache.get(secCache+cenCache) != null) {
				Log.d(LOG_TAG, "Found " + operation + " ("+secSize+"s "+cenSize+"c) icon in memory");
	    		return cache.get(secCache+cenCache);
	    	} else if (diskCache != null && !diskCache.isClosed() && diskCache.containsKey(secCache) && diskCache.containsKey(cenCache)) {
	    		cache.put(secCache+cenCache, new DualBmp(diskCache.getBitmap(secCache), diskCache.getBitmap(cenCache)));
				Log.d(LOG_TAG, "Found " + operation + " ("+secSize+"s "+cenSize+"c) icon on disk");
	    		return cache.get(secCache+cenCache);
	    	} else {
	    		boolean isHintHd = false, isCenterHd = false;
	    		// HD decoding is chosen when (1/coeff)*additionalScale is under 3. The inSampleSize
	    		// below divides by coeff*additionalScale instead. Example: icon size 100 and hint
	    		// size 150 give coeff 0.5*0.5 = 0.25, and 1/0.25 = 4, so the icon is not HD.
	    		if (1f/getCoeff(context, !presentation, false, true)*additionalScale < 3f)
	    			isHintHd = true;
	    		// Here the center uses the icon factor only, which is iconSize/200 divided by 3.
	    		// At scale 1 this is HD only when the icon size is above 200; size 200 gives
	    		// 1/(1/3) = 3, which is not under 3.
	    		if (1f/getCoeff(context, false, false, true)*additionalScale < 3f) {
	    			isCenterHd = true;
	    		}
	    		
	    		float addCoeff = 1;
	    		BitmapFactory.Options hintOpts = new BitmapFactory.Options();
	    		if (isHintHd) {
		    		// The sample size is the truncated reciprocal, and addCoeff brings the decoded
		    		// image back up. Example: coeff 0.4 at scale 1 gives inSampleSize 2 (from
		    		// 2.5), addCoeff 2, and a resize of 0.4*2 = 0.8 on the half-size decode.
		    		hintOpts.inSampleSize = (int) (1f/(getCoeff(context, !presentation, false, true)*additionalScale));
		    		addCoeff = hintOpts.inSampleSize*additionalScale;
	    		} else {
		    		hintOpts.inSampleSize = 1;
		    		// The resource is decoded at full size, so the final scale is three times
		    		// getCoeff times additionalScale.
		    		addCoeff = 3*additionalScale;
	    		}
	    		BitmapFactory.Options cenOpts = new BitmapFactory.Options();
	    		float addCoeff2 = 1;
	    		if (isCenterHd) {
		    		cenOpts.inSampleSize = (int) (1f/(getCoeff(context, false, false, true)*additionalScale));
		    		addCoeff2 = cenOpts.inSampleSize*additionalScale;
	    		} else {
	    			cenOpts.inSampleSize = 1;
		    		addCoeff2 = 3*additionalScale;
	    		}
	    		
	    		// Falls back to the icons of operations[3] and then operations[4], and operation
	    		// takes the fallback's name for the log. ic_null is used when all three have no
	    		// icon.
	    		if (operations[2].startsWith("operation:")) {
					try {
						String icon = Operations.getIconByOperation(operations[2]);
						if (icon == null) {
							icon = Operations.getIconByOperation(operations[3]);
							operation = operations[3];
						}
						if (icon == null) {
							icon = Operations.getIconByOperation(operations[4]);
							operation = operations[4];
						}
						if (icon == null || icon.length() == 0) {
							icon = "ic_null";
						}
			    		// The HD flags are worked out again, and now also require an "_hd"
			    		// drawable to exist for the chosen icon.
			    		if (1f/getCoeff(context, !presentation, false, true)*additionalScale < 3f && Rchooser.getDrawableR(icon+"_hd") > 0)
			    			isHintHd = true;
			    		else
			    			isHintHd = false;
			    		if (1f/getCoeff(context, false, false, true)*additionalScale < 3f && Rchooser.getDrawableR(icon+"_hd") > 0) {
			    			isCenterHd = true;
			    		} else
			    			isCenterHd = false;
						
						String cenIcon = icon, hintIcon = icon;
						if (isHintHd)
							hintIcon = hintIcon + "_hd";
						if (isCenterHd)
							cenIcon = cenIcon + "_hd";

						sectorBitmap = BitmapFactory.decodeResource(context.getResources(), Rchooser.getDrawableR(hintIcon), hintOpts);
						if (sectorBitmap != null) {
							// The two app-switch operations and musix keep their own colours;
							// every other icon is masked with the hint icon colour. The same test
							// sets the mask flag for the center icon.
							if (!operations[2].equals("operation:switch_prev_app") &&
									!operations[2].equals("operation:switch_next_app") &&
									!operations[2].equals("operation:musix"))
								sectorBitmap = Utilities.colorMaskBitmap(sectorBitmap, PrefGetter.getInstance(context).getHintIconColor());
							// The sector icon is scaled by the hint size outside presentation. The
							// center icon is scaled by the stick size instead, with the factor
							// 0.5*stickSize/300; for example, stick size 300 with the non-HD
							// addCoeff2 of 3 gives 1.5.
							sectorBitmap = resizeWithCoeff(context, sectorBitmap, !presentation, false, true, addCoeff);
							
							// for center
							centerBitmap = Utilities.getBitmapFromDraw(cenIcon, context, 
									!operations[2].equals("operation:switch_prev_app") &&
									!operations[2].equals("operation:switch_next_app") &&
									!operations[2].equals("operation:musix"), cenOpts);
							centerBitmap = resizeWithCoeff(context, centerBitmap, false, true, false, addCoeff2);
							Log.d(LOG_TAG, "Made " + operation + " ("+secSize+"s "+cenSize+"c) icon");
							cache.put(secCache+cenCache, new DualBmp(sectorBitmap, centerBitmap));
						} else {
							// If the drawable could not be decoded, ic_null is cached under this
							// operation's keys. An exception thrown in this block leaves the
							// bitmaps as far as they got, possibly null, and they are not put in
							// the memory map.
							sectorBitmap = resizeWithCoeff(context, BitmapFactory.decodeResource(context.getResources(), Rchooser.getDrawableR("ic_null"+(isHintHd?"_hd":""))), !presentation, false, true, addCoeff);
							centerBitmap = resizeWithCoeff(context, BitmapFactory.decodeResource(context.getResources(), Rchooser.getDrawableR("ic_null"+(isCenterHd?"_hd":""))), false, true, false, addCoeff2);
							cache.put(secCache+cenCache, new DualBmp(sectorBitmap, centerBitmap));
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
	    		} else {
					try {
						Drawable ico = context.getPackageManager().getApplicationIcon(operations[2]);
			    		float dp = Utilities.convertDpToPixel(160, context);
			    		// f is the hint icon size as a fraction of 200, times 160 dp in pixels.
			    		// Example: at 2 px per dp with icon size 100, f = 160, and hint size 150
			    		// gives 150/300*160 = 80 px.
			    		float f = PrefGetter.getInstance(context).getHintIconSize() / 200f * dp;
						int size = (int) ((presentation ? 100f : PrefGetter.getInstance(context).getHintSize())
								/ 300f * f * additionalScale);
						// A drawable with no intrinsic size is drawn onto a 1x1 bitmap, so only
						// its top-left pixel is kept.
						if (ico.getIntrinsicWidth() > 0 && ico.getIntrinsicHeight() > 0) {
							sectorBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
						} else {
							sectorBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
						}
					    Canvas canvas = new Canvas(sectorBitmap);
					    ico.setBounds(0, 0, size, size);
					    ico.draw(canvas);

						// The center size is half of 120 dp, scaled by stickSize/300. Example: 2
						// px per dp and stick size 300 give 0.5*240*1 = 120 px.
						size = (int)(0.5f*
								(Utilities.convertDpToPixel(120, context))
								*(((float)PrefGetter.getInstance(context).getStickSize())/300));
						if (ico.getIntrinsicWidth() > 0 && ico.getIntrinsicHeight() > 0) {
							centerBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
						} else {
							centerBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
						}
					    canvas = new Canvas(centerBitmap);
					    ico.setBounds(0, 0, size, size);
					    ico.draw(canvas);

					    Log.d(LOG_TAG, "Made " + operation + " ("+secSize+"s "+cenSize+"c) icon");
						cache.put(secCache+cenCache, new DualBmp(sectorBitmap, centerBitmap));
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					// A package that is not installed gets ic_null, which is cached under the same
					// keys.
					if (sectorBitmap == null) {
						sectorBitmap = resizeWithCoeff(context, BitmapFactory.decodeResource(context.getResources(), Rchooser.getDrawableR("ic_null"+(isHintHd?"_hd":""))), !presentation, false, true, addCoeff);
						centerBitmap = resizeWithCoeff(context, BitmapFactory.decodeResource(context.getResources(), Rchooser.getDrawableR("ic_null"+(isCenterHd?"_hd":""))), false, true, false, addCoeff2);
						cache.put(secCache+cenCache, new DualBmp(sectorBitmap, centerBitmap));
					}
	    		}
				// The disk-save task of updateSectorIcons can null cacheSaveList, hence the check.
				synchronized(syncCacheSaveList) {
					if (cacheSaveList != null) {
						if (sectorBitmap != null)
							cacheSaveList.put(secCache, sectorBitmap);
						if (centerBitmap != null)
							cacheSaveList.put(cenCache, centerBitmap);
					}
				}
				return new DualBmp(sectorBitmap, centerBitmap);
	    	}
    	}
    }
    
    /**
     * Sectors above the active level count are hidden with GONE, or shown at half opacity in
     * presentation. Other sectors are set INVISIBLE until unHideSectors shows them. In
     * presentation only the alpha changes.
     */
    public void updateSectorLevels(final Context context, 
    		final ArrayList<ArrayList<Sector>> sectorList, 
    		final ViewGroup sectorContainer, final boolean presentation) {
		int sectorMax = PrefGetter.getInstance(context).getActiveLevels();
    	for (ArrayList<Sector> sectorPart:sectorList) {
    		for (Sector sector:sectorPart) {
    			if (sector != null && sector.view != null) {
	    			if (sector.level > sectorMax) {
	    				if (!presentation) {
	    					sector.view.setVisibility(View.GONE);
	    				} else {
	    					sector.view.setAlpha(0.5f);
	    				}
	    			} else {
	    				if (!presentation) {
	    					sector.view.setVisibility(View.INVISIBLE);
	    				} else {
	    					sector.view.setAlpha(1);
	    				}
	    			}
    			}
    		} 
    	}
    }
    
    /**
     * Applies the current background colour to fill and stroke and the highlight colour to the
     * selected fill and stroke, then redraws the view.
     */
    public void updateSectorColors(final Context context, final ArrayList<ArrayList<Sector>> sectorList) {
    	int unselected = PrefGetter.getInstance(context).getHintBgColor();
    	int selected = PrefGetter.getInstance(context).getHintHlColor();
    	
    	for (ArrayList<Sector> sectorPart:sectorList) {
    		for (Sector sector:sectorPart) {
    			if (sector != null && sector.view != null) {
					sector.view.setCircleFillColor(unselected);
					sector.view.setCircleStrokeColor(unselected);
					sector.view.setCircleSelectedFillColor(selected);
					sector.view.setCircleSelectedStrokeColor(selected);
					sector.view.invalidate();
    			}
    		} 
    	}
    }
    
    /**
     * Outside presentation the radii are also scaled by hintSize/100 (150 gives 1.5), but the
     * icons get additionalScale alone. A view that is in another parent is moved into
     * sectorContainer. Levels are applied right away, while the arcs are recalculated again in the
     * Runnable after the icons have been saved.
     */
    public void updateSectors(final Context context, final ArrayList<ArrayList<Sector>> sectorList, final ViewGroup sectorContainer, final boolean presentation, float additionalScale) {
    	int unselected = PrefGetter.getInstance(context).getHintBgColor();
    	int selected = PrefGetter.getInstance(context).getHintHlColor();
    	int sectorMax = PrefGetter.getInstance(context).getActiveLevels();
    	float stickCoeff = 1;
    	if (!presentation)
    		stickCoeff = (float)PrefGetter.getInstance(context).getHintSize()/100;

    	for (ArrayList<Sector> sectorPart:sectorList) {
    		for (Sector sector:sectorPart) {
    			if (sector != null) {
	    			createUpdateSector(context, sector, additionalScale*stickCoeff, selected, unselected, sectorMax, presentation);
					if (sectorContainer.indexOfChild(sector.view) < 0) {
						ViewGroup parent = (ViewGroup) sector.view.getParent();
						if (parent != null)
							parent.removeView(sector.view);
						sectorContainer.addView(sector.view);
					}
    			}
    		} 
    	}
    	
    	updateSectorIcons(context, sectorList, presentation, additionalScale, new Runnable() {
            @Override
            public void run() {
    	    	for (ArrayList<Sector> sectorPart:sectorList) {
    	    		for (Sector sector:sectorPart) {
    	    			if (sector.view != null) {
    						sector.view.recalcArcs();
    						sector.view.invalidate();
    	    			}
    	    		}
    	    	}
            }
    	});
    	
    	updateSectorLevels(context, sectorList, sectorContainer, presentation);
    }
    
    /**
     * Returns true when a new CircleView had to be created. Layout, visibility, radii, angles,
     * colours and alpha are set again on every call.
     */
    private boolean createUpdateSector(Context context, Sector sector, 
    		float scale, int selected, int unselected, int sectorMax, boolean presentation) {
    	boolean createSector = false;

    	if (sector.view == null) {
    		sector.view = new CircleView(context, null);
    		createSector = true;
    	}
		RelativeLayout.LayoutParams param=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		param.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
		sector.view.setLayoutParams(param);
		sector.view.setVisibility(View.INVISIBLE);
		
		if (createSector) {
		    // An ID is assigned only when the view is created, so a reused view keeps its ID.
		    sector.id = generateViewId();
			sector.view.setId(sector.id);
		}

		float addScale = 0;
		// Outside presentation both radii grow by half the pressed-outline dimension times
		// (stickSize/100 - 1). Example: stick size 200 and a 10 px dimension add 5 px.
		if (!presentation) {
			addScale = (context.getResources().getDimension(Rchooser.getDimenR("stick_outline_pressed_normal"))
				*((float)PrefGetter.getInstance(context).getStickSize()/100 - 1f)/2);
		}
		float r1 = 0;
		r1 = Utilities.convertDpToPixel(sector.r1, context);
		// The inner radius of a level-0 sector is not scaled; the outer radius always is.
		if (sector.level != 0)
			r1 *= scale;
		r1 += addScale;
		float r2 = 0;
		r2 = Utilities.convertDpToPixel(sector.r2, context)*scale + addScale;
		sector.view.setCircleRadius(r2);
		sector.view.setCircleMaxRadius(r2);
		sector.view.setCircleStartRadius(r1);
		// 180*d/(πr) degrees is the angle whose arc at radius r is one dp (d px) long. The start
		// moves forward by that angle and the value passed as the end is beta - alpha less twice
		// that angle, which leaves a 1 dp gap at each edge. Example: r2 = 100 px and d = 2 gives
		// about 1.146 degrees.
		sector.view.setCircleStartAngle((float) (sector.alpha + 180*Utilities.convertDpToPixel(1, context)/(Math.PI*r2)));
		sector.view.setCircleEndAngle((float) (sector.beta - (sector.alpha + 2*(180*Utilities.convertDpToPixel(1, context)/(Math.PI*r2)))));
		// The inner edge uses r1, so its gap angle is larger and the gap still measures 1 dp.
		sector.view.setCircleSmallStartAngle((float) (sector.alpha + 180*Utilities.convertDpToPixel(1, context)/(Math.PI*r1)));
		sector.view.setCircleSmallEndAngle((float) (sector.beta - (sector.alpha + 2*(180*Utilities.convertDpToPixel(1, context)/(Math.PI*r1)))));

		sector.view.setCircleFillColor(unselected);
		sector.view.setCircleStrokeColor(unselected);
		sector.view.setCircleSelectedFillColor(selected);
		sector.view.setCircleSelectedStrokeColor(selected);

    	if (sector.level > sectorMax && presentation) {
			sector.view.setAlpha(0.5f);
    	} else {
			sector.view.setAlpha(1);
    	}
    	
    	return createSector;
    }
    
    /**
     * Empties the disk cache and replaces the memory map and the pending-save map, each under its
     * own lock. Bitmaps made earlier are therefore neither returned nor saved.
     */
    public void sizeChanged() {
    	if (diskCache != null && !diskCache.isClosed()) {
    		try {
	    		diskCache.clearCache();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	synchronized(iconSync) {
    		cache = new HashMap<String, DualBmp>();
    	}
    	synchronized(syncCacheSaveList) {
    		cacheSaveList = new HashMap<String, Bitmap>();
    	}
    }
    
    /**
     * Only the disk cache is emptied, and any exception is ignored; the memory map is kept.
     */
    public void clearCache() {
		try {
	    	if (diskCache != null && !diskCache.isClosed())
	    		diskCache.clearCache();
		} catch (Exception e) {
		}
    }
    
    /**
     * The icons of the next and previous apps are drawn for the switch operations. idx is the
     * operation's position within its sector. The size uses 120 dp here, against 160 dp for
     * package icons in getOperationImage.
     */
    public void updateSectorSubIcon(final Context context, final ArrayList<ArrayList<Sector>> sectorList, final float additionalScale, final boolean presentation) {
         // i counts every operation in the sector, including those that get no sub-icon. The
         // bitmaps are drawn in the background and passed to the views in onPostExecute.
         new AsyncTask<Void, Void, Void>() {
     	ArrayList<ViewBmp> viewBmps = new ArrayList<ViewBmp>();
	@Override
    protected Void doInBackground(Void... params) {
		for (ArrayList<Sector> sectorPart:sectorList) {
    		for (Sector sector:sectorPart) {
    			int i = 0;
    			for (String[] operations:sector.operations) {
		    		// Only drawn when UStats has a non-empty next package. A package that is not
		    		// installed is skipped.
		    		if (operations[2].equals("operation:switch_next_app") && UStats.getNextPkg() != null &&
		    				UStats.getNextPkg().length() > 0) {
		    			try {
		    				Drawable ico = context.getPackageManager().getApplicationIcon(UStats.getNextPkg());
		                	float dp = Utilities.convertDpToPixel(120, context);
		                	float f = PrefGetter.getInstance(context).getHintIconSize() / 200f * dp;
		                	
		    				Bitmap bitmap;
		    				int size = (int) ((presentation ? 100f : PrefGetter.getInstance(context).getHintSize())
		    						/ 300f * f * additionalScale);
		    				if (ico.getIntrinsicWidth() > 0 && ico.getIntrinsicHeight() > 0) {
		    					bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		    				} else {
		    					bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		    				}
		    				Canvas canvas = new Canvas(bitmap);
		    				ico.setBounds(0, 0, size, size);
		    				ico.draw(canvas);
			    		    
		    				viewBmps.add(new ViewBmp(sector.view, bitmap, i));
		    			} catch (PackageManager.NameNotFoundException e) {
		    				e.printStackTrace();
		    			}
		    		}
		    		// The same as the next-app case, using the previous package instead.
		    		if (operations[2].equals("operation:switch_prev_app") && UStats.getPrevPkg() != null &&
		    				UStats.getPrevPkg().length() > 0) {
		    			try {
		    				Drawable ico = context.getPackageManager().getApplicationIcon(UStats.getPrevPkg());
		                	float dp = Utilities.convertDpToPixel(120, context);
		                	float f = PrefGetter.getInstance(context).getHintIconSize() / 200f * dp;
		                	
		    				Bitmap bitmap;
		    				int size = (int) ((presentation ? 100f : PrefGetter.getInstance(context).getHintSize())
		    						/ 300f * f * additionalScale);
		    				if (ico.getIntrinsicWidth() > 0 && ico.getIntrinsicHeight() > 0) {
		    					bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		    				} else {
		    					bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		    				}
		    				Canvas canvas = new Canvas(bitmap);
		    				ico.setBounds(0, 0, size, size);
		    				ico.draw(canvas);
			    		    
		    				viewBmps.add(new ViewBmp(sector.view, bitmap, i));
		    			} catch (PackageManager.NameNotFoundException e) {
		    				e.printStackTrace();
		    			}
		    		}
		    		i++;
    			}
    		}
		}
    	return null;
    }
	@Override
    protected void onPostExecute(Void result) {
		for (ViewBmp viewBmp:viewBmps) {
			viewBmp.view.setSubIconBitmap(viewBmp.idx, viewBmp.bmp);
		}
    }
    
	// Holds one sub-icon bitmap for slot idx of view.
	class ViewBmp {
		public CircleView view;
		public Bitmap bmp;
		public int idx;
		
		public ViewBmp(CircleView view, Bitmap bmp, int idx) {
			this.idx = idx;
			this.view = view;
			this.bmp = bmp;
		}
	}
    }.execute();
    }
    
    /**
     * Compare-and-set loop: it reads the counter, tries to store the next value, and retries if
     * another thread changed the counter in between. IDs stay between 1 and 0x00FFFFFF, so they
     * stay clear of app resource IDs, whose top byte is non-zero.
     */
    public static int generateViewId() {

        for (;;) {
            final int result = sNextGeneratedId.get();
            // Keep IDs at or below 0x00FFFFFF.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * The bitmap is drawn through a scaling matrix, with filtering, onto a new ARGB_8888 bitmap
     * whose size is truncated to whole pixels; 100x100 at 0.75 becomes 75x75. A coeff of exactly 1
     * returns the input object, and a null input returns null. A coeff that truncates a side to 0
     * makes createBitmap throw IllegalArgumentException.
     */
    private Bitmap resizeWithCoeff(Context context, Bitmap in, boolean hintCoeff, boolean stickCoeff, boolean iconCoeff, float addCoeff) {
		if (in == null)
			return null;
    	float coeff = getCoeff(context, hintCoeff, stickCoeff, iconCoeff)*addCoeff;
    	if (coeff == 1) {
    		return in;
    	}
    	final int width = in.getWidth();
        final int height = in.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale(coeff, coeff);      
        final Bitmap target = Bitmap.createBitmap((int) (width*coeff), (int) (height*coeff), Bitmap.Config.ARGB_8888);  
        Canvas canvas = new Canvas(target);
        canvas.setMatrix(matrix);
        canvas.drawBitmap(in, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
    	return target;
	}
    
    /**
     * Same sizing as resizeWithCoeff, but done by Bitmap.createScaledBitmap with filtering.
     */
    private Bitmap resizeWithCoeff2(Context context, Bitmap in, boolean hintCoeff, boolean stickCoeff, boolean iconCoeff, float addCoeff) {
		if (in == null)
			return null;
    	float coeff = getCoeff(context, hintCoeff, stickCoeff, iconCoeff)*addCoeff;
		if (coeff != 1) {
			final int width = in.getWidth();
			final int height = in.getHeight();
    		return Bitmap.createScaledBitmap(in, (int) (width*coeff), (int) (height*coeff), true);
		}
		return in;
	}
    
    /**
     * The factor is the product of iconSize/200 (or 0.5), hintSize/300 and stickSize/300, each
     * used only when its flag is set. When neither the hint flag nor the stick flag is set, the
     * factor is divided by 3. Example: the stick flag alone with stick size 300 gives 0.5; the
     * icon flag alone with icon size 300 gives 1.5/3 = 0.5.
     */
    private float getCoeff(Context context, boolean hintCoeff, boolean stickCoeff, boolean iconCoeff) {
    	int iconSize = PrefGetter.getInstance(context).getHintIconSize();
    	int stickSize = PrefGetter.getInstance(context).getStickSize();
    	int hintSize = PrefGetter.getInstance(context).getHintSize();
    	float coeff;
    	
    	coeff = (iconCoeff?(float)iconSize/200:0.5f)*(hintCoeff?(float)hintSize/300:1)*(stickCoeff?(float)stickSize/300:1);
    	if (!hintCoeff && !stickCoeff)
    		coeff *= 0.333333333f;
    	return coeff;
    }
}
