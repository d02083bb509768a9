/*
 * A settings preference that shows the stick's ring of sectors and lets the user edit which
 * operations each sector holds. init copies the shared sector rows from StickSettings, loads the
 * saved state over them, drops nop-only operations and builds a square container that Hint fills
 * with sector views. onCreateView inflates the layout, and onBindView moves the container into it
 * and installs a touch listener. The listener supports tap-to-edit, long-press drag between slots,
 * deleting or adding through a central action zone, and a highlight-only presentation mode. Rotate
 * and mirror buttons swap operation lists between directions, edits are saved through plainSave,
 * and a broadcast receiver refreshes levels, colours and icons when settings change.
 */
package com.belnevo.toucher.preference;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belnevo.toucher.BuyRateButtons;
import com.belnevo.toucher.CircleView;
import com.belnevo.toucher.Constants;
import com.belnevo.toucher.Hint;
import com.belnevo.toucher.MainActivity;
import com.belnevo.toucher.Rchooser;
import com.belnevo.toucher.StickSettings;
import com.belnevo.toucher.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

public class HintPreference extends Preference
{

	/**
	 * True from the moment the long-press runnable fires until gotoViewMode runs. It sends touch
	 * events into the drag branch and tells gotoViewMode to restore colours and hide the drag
	 * icon.
	 */
	private boolean dragMode =false;
	/**
	 * Resolved once at construction. It paints sectors that can still accept an icon while a drag
	 * is active.
	 */
	private final int freeSpaceFillColor = getContext().getResources().getColor(Rchooser.getColorR("freeSpaceSectorFillColor"));
	/**
	 * Outer index is the direction row, inner index the sector level. The row lists are new
	 * ArrayLists built in init, but the Sector objects in them are the same instances held in
	 * StickSettings.sectorList.
	 */
	private SectorArray sectorList=null;
	private int mMaxSectors = 2;
	/**
	 * When true, touches only highlight the slot under the finger, and the action zone, transform
	 * buttons and hold hint are hidden.
	 */
	private boolean presentation =false;
	
	public boolean isPresentation() {
		return presentation;
	}

	public void setPresentation(boolean presentation) {
		this.presentation = presentation;
	}

	/**
	 * Root view from the last inflation, reused by onCreateView while the parent stays the same.
	 */
	View view;
	/**
	 * Parent used for the last inflation; a different parent forces a fresh inflate.
	 */
	ViewGroup oldParent;
	/**
	 * Created once in init and moved into whichever layout is bound, so the sector views survive
	 * rebinds.
	 */
	RelativeLayout sectorContainer;
	/**
	 * Used for the fragment manager of the buy flow, so it must be set before a non-premium user
	 * reaches that path.
	 */
	private Activity thisActivity;
	public Activity getActivity() {
		return thisActivity;
	}

	public void setActivity(Activity thisActivity) {
		this.thisActivity = thisActivity;
	}

	/**
	 * Looked up again on every bind and compared by identity in transformListener.
	 */
	ImageButton rotateCCW;
	ImageButton rotateCW;
	ImageButton mirrorHor;
	ImageButton mirrorVer;
	
	/**
	 * Acts only on the command action carrying SETTINGS_UPDATED and a subtype. The subtype is
	 * compared with preference keys, and each matching group refreshes one part of the preview:
	 * levels, colours, or icons and sizes.
	 */
	BroadcastReceiver settingUpdate = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().compareTo("com.belnevo.toucher.command") == 0)
			{
				if (intent.hasExtra("command"))
				{
					int cmd = intent.getIntExtra("command", -1);
					if (cmd == Constants.SERVICE_COMMAND_SETTINGS_UPDATED)
					{
						if (intent.hasExtra("subtype"))
						{
							
							// The active level set changed, so the sectors and their container go
							// to Hint for a level update.
							if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(getContext(), "preference_key_active_levels")))
							{
								Hint.getInstance(getContext()).updateSectorLevels(getContext(),sectorList,sectorContainer,true);
							}
							if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(getContext(), "preference_key_hint_bg_color")) ||
								intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(getContext(), "preference_key_hint_highlight_color")))
							{
								Hint.getInstance(getContext()).updateSectorColors(getContext(),sectorList);
							}
							if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(getContext(), "preference_key_hint_icon_color")) ||
								intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(getContext(), "preference_key_hint_icon_size")) ||
								intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(getContext(), "preference_key_stick_icon_color")) ||
								intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(getContext(), "preference_key_stick_size")) ||
								intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(getContext(), "preference_key_hint_size")))
							{
								// Hint is told about the size change first, then every sector's
								// icons are rebuilt at the current scale factor.
								Hint.getInstance(getContext()).sizeChanged();
								Hint.getInstance(getContext()).updateSectorIcons(getContext(),sectorList,true,getScaleFactor());								
							}
							
							
						}
					}
				}
			}
		}
	};
	
	/**
	 * Every constructor runs init, so the sector copy and the container exist before onCreateView
	 * or onBindView is called.
	 */
	public HintPreference(Context context)
	{
		super(context);
		init();
	}

	public HintPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private void init()
	{
		Log.d("ddd","init");
		
		getScaleFactor();
		
		sectorList = new SectorArray();
		
		// Reading the rows under StickSettings.sectorListSync keeps the copy consistent with other
		// users of that lock. Each row becomes a mutable ArrayList so operations and sectors can
		// be reordered here.
		synchronized (StickSettings.sectorListSync)
		{
			for (StickSettings.Sector[] sectorRow : StickSettings.sectorList)
			{
				sectorList.add(new ArrayList<StickSettings.Sector>(Arrays.asList(sectorRow)));
			}
		}
		
		
		// Saved per-sector state is loaded over the freshly copied rows.
		PrefGetter.getInstance(getContext()).plainLoadState(getContext(),sectorList);
		
		// remove operations made only of nops
		for (ArrayList<StickSettings.Sector> sectorRow : sectorList)
		{
			for (StickSettings.Sector sector : sectorRow)
			{
				// Indexes are collected first, because removing from sector.operations inside its
				// own for-each would throw ConcurrentModificationException.
				ArrayList<Integer> delList = new ArrayList<>();
				int elementIndx = 0;
				for (String[] opt : sector.operations)
				{
					boolean hasOperation = false;
					for (String step : opt)
					{
						if (!step.equals("operation:nop"))
						{
							hasOperation = true;
							break;
						}
					}
					
					if (!hasOperation)
					{
						delList.add(elementIndx);
					}
					elementIndx++;
				}
				
				// Removal runs from the highest index down so earlier removals don't shift later
				// ones. For example, delList [1,3] removes 3 and then 1. The int cast selects
				// remove(int index) rather than remove(Object).
				for (int i = delList.size() - 1; i >= 0; i--)
				{
					sector.operations.remove((int) delList.get(i));
				}
				
			}
		}
		
		WindowManager w = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE));
		Display    d = w.getDefaultDisplay(); 
		
		Point screenSize = new Point();
		d.getSize(screenSize);
		sectorContainer = new RelativeLayout(getContext());
		// Screen width is used for both sides, giving a square container as wide as the screen.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenSize.x,screenSize.x);
		sectorContainer.setLayoutParams(params);
		
		
		
		hintUpdate();

	}
	


	/**
	 * Ratio of the screen width minus a 40dp margin to the stick_decorations size. For example, at
	 * 1080 px width, density 3 (so 40dp = 120 px) and a 480 px decoration: (1080-120)/480 = 2.0.
	 * It is recomputed on every call and used to scale radii and icons.
	 */
	private float getScaleFactor()
	{
		int hintSizeinPixel = getContext().getResources().getDimensionPixelSize(Rchooser.getDimenR("stick_decorations"));
		float scaleFactor = (getContext().getResources().getDisplayMetrics().widthPixels- (Utilities.convertDpToPixel(40.0F, getContext()))) / hintSizeinPixel;

		return scaleFactor;
	}

	public HintPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	/**
	 * Loads the saved state into the existing rows again. Unlike init, it neither strips nop-only
	 * operations nor rebuilds the views.
	 */
	public void hintReload()
	{
		PrefGetter.getInstance(getContext()).plainLoadState(getContext(),sectorList);
	}
	/**
	 * Rebuilds the sector views inside the container at the current scale, then unhides them.
	 * transformListener relies on this after it nulls every sector's view.
	 */
	public void hintUpdate()
	{
		Hint.getInstance(getContext()).updateSectors(getContext(),sectorList,sectorContainer,true,getScaleFactor());
		Hint.getInstance(getContext()).unHideSectors(sectorList);
	}
	
	/**
	 * Rebuilds only the icons, and only once the container exists.
	 */
	public void hintIconUpdate()
	{
		if ( sectorContainer != null)
		{
			Hint.getInstance(getContext()).updateSectorIcons(getContext(),sectorList,true,getScaleFactor());			
		}
	}
	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);

	// rlHint hosts the sector container. The drag frame is brought to the front so the floating
	// drag icon draws above the sectors.
	final	RelativeLayout hintContainer = (RelativeLayout) view.findViewById(Rchooser.getIdR("rlHint"));
	final	View frameDragLayout=view.findViewById(Rchooser.getIdR("frmDragIconFrame"));
		frameDragLayout.bringToFront();
		
		// addView throws if the child already has a parent. Clearing this container first allows a
		// rebind into the same layout, and taking the sectors out of their old container allows a
		// bind into a layout newly inflated for another parent.
		for (int i = hintContainer.getChildCount() - 1; i >= 0; i--)
		{
			hintContainer.removeView(hintContainer.getChildAt(i));
		}
		if (sectorContainer.getParent() != null)
		{
			((ViewGroup) sectorContainer.getParent()).removeView(sectorContainer);
		}
		hintContainer.addView(sectorContainer);
	
		final ImageView actionZone = (ImageView)view.findViewById(Rchooser.getIdR("ivActionZone"));
		// A 40dp square centred over the ring. Dropping an item here deletes it, and a long press
		// here starts dragging a new add placeholder. Its image switches between normal, add and
		// delete states.
		int actionZoneSize = (int) Utilities.convertDpToPixel(40, getContext());
		RelativeLayout.LayoutParams actionZoneLayoutParams = new RelativeLayout.LayoutParams(actionZoneSize, actionZoneSize);
		actionZoneLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
		actionZone.setLayoutParams(actionZoneLayoutParams);
		actionZone.setImageDrawable(getContext().getResources().getDrawable(Rchooser.getDrawableR("settings_stick_normal")));
		
		if (presentation)
		{
			actionZone.setVisibility(View.GONE);
		}
		final ImageView dragIcon = (ImageView)view.findViewById(Rchooser.getIdR("ivDragIcon"));
		
		
		// A new listener is created on every bind, so the selection, drag and presentation state
		// below starts fresh after a rebind.
		sectorContainer.setOnTouchListener(new View.OnTouchListener()
		{
			// Posts the long-press runnable 500 ms after ACTION_DOWN on a slot or on the action
			// zone. ACTION_UP and gotoViewMode cancel it.
			Handler lomgTouchHandler = new Handler();
			// Starts a drag. It blocks the parent from intercepting (for example, list scrolling),
			// colours sectors with free space, and builds the DragElement. It then takes the
			// selected operation out of its slot and puts it back at the same index with the
			// drag-styled icon.
			Runnable longTouchRunble = new Runnable()
			{
				
				@Override
				public void run()
				{
					dragMode  = true;
					
					view.getParent().requestDisallowInterceptTouchEvent(true);
					
					fillSectorsColorForFreeSpace(sectorList);
					
					// The source sector is also painted as free, since the item is leaving it.
					fillSectorColor(selectedElement.sector, freeSpaceFillColor);
					
					dragElement = new DragElement();
					
					dragElement.operations=selectedElement.sector.operations.get(selectedElement.subElementIndx);
					// Normal-scale icon, kept so a drop or revert can restore the plain look.
					Bitmap icon = Hint.getInstance(getContext()).getOperationImage(getContext(), selectedElement.sector.operations.get(selectedElement.subElementIndx), true,getScaleFactor()).sectorBitmap;
					dragElement.normalIcon=icon;
					
					// operations[2] is "addAction" only for the placeholder built when the action
					// zone is pressed. That path keeps the placeholder's icon and shows the add
					// image in the zone. Other operations show the delete image, and the floating
					// icon is the operation drawn at twice the scale.
					if(dragElement.operations[2].compareTo("addAction")==0)
					{
						dragElement.dragIcon= selectedElement.sector.view.iconBitmap.get(selectedElement.subElementIndx);
						actionZone.setImageDrawable(getContext().getResources().getDrawable(Rchooser.getDrawableR("settings_stick_add")));
						
						float addIconDiameter =  selectedElement.sector.view.iconBitmap.get(selectedElement.subElementIndx).getWidth();
						addIconDiameter = addIconDiameter * getScaleFactor()*2.0F;
						dragIcon.setImageBitmap(prepereDragIcon(getAddIcon(addIconDiameter)));
					}else
					{
						dragElement.dragIcon= prepereSelectedIcon(icon);
						Bitmap selIcon = Hint.getInstance(getContext()).getOperationImage(getContext(), selectedElement.sector.operations.get(selectedElement.subElementIndx), true,getScaleFactor()*2).sectorBitmap;
						actionZone.setImageDrawable(getContext().getResources().getDrawable(Rchooser.getDrawableR("settings_stick_delete")));
						dragIcon.setImageBitmap(prepereDragIcon(selIcon));
					}
					
					// from keeps the origin for reverts; where follows the slot the item currently
					// occupies as the finger moves.
					dragElement.from=selectedElement;
					dragElement.where=selectedElement;
					
					if(dragElement.operations[2].compareTo("addAction")==0)
					{
						
					}
					
					dragIcon.setVisibility(View.VISIBLE);
					
					// Removing and re-adding at the same index replaces the slot's icon with the
					// drag icon. For the placeholder this changes only its temporary sector, which
					// is not in sectorList.
					removeElementInPosition(selectedElement);
					
					addElementInPosition(selectedElement,dragElement,true);
					vibrationSignal();

				}
			};
			
			
			
			class DragElement
			{
				/**
				 * True while the item has been pulled out over the action zone and sits in no
				 * sector; where then equals from.
				 */
				public boolean hiding = false;
				public Bitmap dragIcon = null;
				public Bitmap normalIcon = null;
				public String[] operations=null;
				public ElementInSector from = null;
				public ElementInSector where = null;
				
			}
			ElementInSector selectedElement=null;
			DragElement dragElement= null;
			
			// Slot highlighted in presentation mode; -1 in any of the three means nothing is
			// highlighted.
			int presentationSelDir=-1;
			int presentationSelLev=-1;
			int presentationSelSub=-1;
			
			// set when the dragged element was returned because the target sector is full
			boolean addedToBadSector=false;
			
			
			@Override
			public boolean onTouch(View v, MotionEvent ev)
			{
				if (presentation)
				{
					if (ev.getAction() ==  MotionEvent.ACTION_DOWN || ev.getAction() ==  MotionEvent.ACTION_MOVE)
					{
						float xMove = ev.getX();
						float yMove = ev.getY();

						// The angle is measured clockwise from the right in screen coordinates.
						// acos gives 0..π/2, and the quadrant tests map it onto the full circle.
						// Below the centre gives 90°, left 180°, above 270°, and directly right
						// 360° rather than 0. At the exact centre the radius is 0, the angle
						// becomes NaN and no sector matches.
						float dx = v.getWidth() / 2.0F - xMove;
						float dy = v.getHeight() / 2.0F - yMove;

						float TouchRadius = (float) Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
						float TouchAngle = (float) Math.acos(Math.abs(dx) / TouchRadius);

						if ((dx >= 0) && (dy < 0)) TouchAngle = (float) (-TouchAngle + Math.PI);
						else
							if ((dx >= 0) && (dy >= 0)) TouchAngle = (float) (Math.PI + TouchAngle);
							else
								if ((dx < 0) && (dy < 0)) TouchAngle = TouchAngle;
								else
									if ((dx < 0) && (dy >= 0)) TouchAngle = (float) ((2 * Math.PI) - TouchAngle);
						
						TouchAngle = (float) (TouchAngle  / Math.PI * 180 );
						
						
						
						int directionIndex=0;
						for (ArrayList<StickSettings.Sector> direction : sectorList)
						{
								int levelIndex=0;
								for (StickSettings.Sector sect : direction)
								{
									// Sector radii are dp scaled by getScaleFactor and converted
									// to pixels. alpha and beta are degrees, and a beta above 360
									// marks a sector that wraps past 0, so angle+360 is tested
									// too.
									if ((Utilities.convertDpToPixel(sect.r1*getScaleFactor(),getContext())  < TouchRadius) && (Utilities.convertDpToPixel(sect.r2*getScaleFactor(),getContext())   >= TouchRadius))
									{
										if (((sect.alpha < (TouchAngle)) && (sect.beta >= (TouchAngle))) || ((sect.beta > 360) && (sect.alpha < (360 + TouchAngle))
												&& (sect.beta >= (360 + TouchAngle))))
										{
											
											
											float beta = sect.beta;
											float alfa = sect.alpha;
											float discretSize = (beta - alfa) / sect.operations.size();

											float dtouchingAngle = TouchAngle;
											if ((sect.beta > 360) && (TouchAngle < sect.alpha)) dtouchingAngle = (TouchAngle + 360);
											
											// The sector span is split equally among its
											// operations, counted from the beta end. For example,
											// alpha 45, beta 135 and 3 operations give 30° per
											// slot. A touch at 100° gives (55/30)=1, so slot
											// 3-1-1=1; a touch at 130° gives slot 0. An empty
											// sector yields -1.
											int calculatedSector = sect.operations.size() - (int) ((dtouchingAngle - sect.alpha) / discretSize) - 1;
											
											// Redraws only when the slot changes, clearing the old
											// highlight first. The break leaves only the level
											// loop; the direction loop keeps scanning.
											if (presentationSelDir != directionIndex ||  presentationSelLev != levelIndex ||  presentationSelSub != calculatedSector  )
											{
												if (presentationSelDir >= 0  &&  presentationSelLev >= 0  &&  presentationSelSub >= 0   )
												{
													sectorList.get(presentationSelDir).get(presentationSelLev).view.setSelectedSector(-1);
													sectorList.get(presentationSelDir).get(presentationSelLev).view.invalidate();
												}
												
												sectorList.get(directionIndex).get(levelIndex).view.setSelectedSector(calculatedSector);
												sectorList.get(directionIndex).get(levelIndex).view.invalidate();
												presentationSelDir = directionIndex;
												presentationSelLev = levelIndex;
												presentationSelSub = calculatedSector;
												break;
											}
											
											
										}
									}
								levelIndex++;
							}
							
							directionIndex++;
						}
						
					}
					else if (ev.getAction() ==  MotionEvent.ACTION_CANCEL || ev.getAction() ==  MotionEvent.ACTION_UP)
					{
						// Lifting or cancelling clears the highlight and resets the indices.
						if (presentationSelDir >= 0  &&  presentationSelLev >= 0  &&  presentationSelSub >= 0  )
						{
							sectorList.get(presentationSelDir).get(presentationSelLev).view.setSelectedSector(-1);
							sectorList.get(presentationSelDir).get(presentationSelLev).view.invalidate();
							presentationSelDir = -1;
							presentationSelLev = -1;
							presentationSelSub = -1;
						}
						
					}
					
				}else
				{
					if (ev.getAction() == MotionEvent.ACTION_CANCEL)
					{
						// On cancel during a drag, the dragged element goes back to its start slot
						// with its normal icon, unless it is hidden over the action zone and so
						// already out of the sectors. Otherwise the selected slot gets back its
						// normal icon in place of the highlighted one, provided the sector still
						// has icons.
						if (dragMode)
						{
							if (!dragElement.hiding)
							{
								removeElementInPosition(dragElement.where);
							}
							addElementInPosition(dragElement.from,dragElement,false);
							
							dragElement.from.sector.view.postInvalidate();
							dragElement.where.sector.view.postInvalidate();
							dragElement = null;
						}
						else if (selectedElement != null )
						{
							if (selectedElement.sector != null &&  selectedElement.subElementIndx >= 0)
							{
								if (selectedElement.sector.view != null )
								{
									if ( selectedElement.sector.view.iconBitmap != null )
									{
										if ( selectedElement.sector.view.iconBitmap.size() > 0)
										{
											Bitmap icon = Hint.getInstance(getContext()).getOperationImage(getContext(), selectedElement.sector.operations.get(selectedElement.subElementIndx), true,getScaleFactor()).sectorBitmap;
											selectedElement.sector.view.removeAtIconBitmap(selectedElement.subElementIndx);
											selectedElement.sector.view.addIconBitmap(icon, selectedElement.subElementIndx);
											selectedElement.sector.view.postInvalidate();
										}
									}
								}
							}
						}
		
						// Reached after either cancel case; it ends drag mode and cancels any
						// pending long press.
						gotoViewMode();
					}
					else
					{
						// Hit test on every non-cancel event, in container coordinates. It returns
						// null off the ring and index -1 when no slot applies.
						ElementInSector currenElement = findElementAtPosistion(v.getWidth(), v.getHeight(), ev.getX(), ev.getY(), sectorList);
						
						if (dragMode)
						{
							
							if (ev.getAction() == MotionEvent.ACTION_MOVE)
							{
								// The touch is shifted by the container's offset so it can be
								// compared with the action zone's bounds, which are in the
								// parent's coordinates.
								Rect actionHit = new Rect(actionZone.getLeft(), actionZone.getTop(), actionZone.getRight(), actionZone.getBottom());
								
								if (actionHit.contains(v.getLeft() + (int) ev.getX(), v.getTop() + (int) ev.getY()))
								{
									// Only the first move into the zone removes the item from its
									// slot. where is reset to from, so leaving the zone later
									// reinserts the item at its origin.
									if (dragElement.hiding == false)
									{
										if (dragElement.where.sector.operations.size() > dragElement.where.subElementIndx)
										{
											removeElementInPosition(dragElement.where);
		
											dragElement.from.sector.view.postInvalidate();
											dragElement.where.sector.view.postInvalidate();
											
											dragElement.where = dragElement.from;
											dragElement.hiding = true;
										}
									}
								}else
								{
									if (currenElement!= null)
									{
										if(currenElement.sector!=null)
										{
											
											if (dragElement.hiding)
											{
												addElementInPosition(dragElement.from,dragElement,true);
												dragElement.hiding = false;
											}
											addedToBadSector=false;
											
											// Reorder within one sector: insert at the new index,
											// then remove the old copy, shifting whichever index
											// the insert moved. For example, with [A,X,B,C], where
											// 1 and target 3: insert at 4 gives [A,X,B,C,X], then
											// removing index 1 gives [A,B,C,X], so X sits at the
											// target index.
											if (currenElement.sector.id==dragElement.where.sector.id)
											{
												if (currenElement.subElementIndx != dragElement.where.subElementIndx)
												{
													ElementInSector newPos= currenElement.clone();
													
													if (dragElement.where.subElementIndx<currenElement.subElementIndx)
													{
														newPos.subElementIndx++;
													}
													
													addElementInPosition(newPos,dragElement,true);
													
													ElementInSector remWhere=dragElement.where.clone();
													
													if (newPos.subElementIndx<dragElement.where.subElementIndx)
													{
														remWhere.subElementIndx++;
													}
													removeElementInPosition(remWhere);
													
													dragElement.where=currenElement;
													
													dragElement.where.sector.view.postInvalidate();
													
													
												}
											
											}else
											{
												
												
												
												// Another sector accepts the item only while it is
												// below its level's maximum; an empty target gives
												// index -1, which is clamped to 0. A full sector
												// bounces the item back to its origin and sets
												// addedToBadSector, which later skips the buy check
												// and the link dialog.
												if(currenElement.sector.operations.size()<getMaxIconOnSector(currenElement.sector.level))
												{
													ElementInSector newPos= currenElement.clone();
													if (newPos.subElementIndx<0)
													{
														newPos.subElementIndx=0;
													}
													
													addElementInPosition(newPos,dragElement,true);
													
													removeElementInPosition(dragElement.where);
													
													dragElement.where.sector.view.postInvalidate();
													newPos.sector.view.postInvalidate();
													
													
													dragElement.where=newPos;
												}else
												{
													removeElementInPosition(dragElement.where);
													addElementInPosition(dragElement.from,dragElement,true);
													
													dragElement.from.sector.view.postInvalidate();
													dragElement.where.sector.view.postInvalidate();
													
													dragElement.where=dragElement.from;
													
													addedToBadSector=true;
												}
												
												
												
												
											}
											
										}
									}
								}
								
								// The floating icon follows the finger on every move, whatever
								// happened to the slots.
								moveDragIcon(ev.getX(),ev.getY());
							}else if (ev.getAction() == MotionEvent.ACTION_UP)
							{
								
								
								
								// Normal mode is restored first, so colours, intercepting and the
								// zone image reset whatever the drop outcome.
								gotoViewMode();
								
								
								Rect actionHit = new Rect(actionZone.getLeft(), actionZone.getTop(), actionZone.getRight(), actionZone.getBottom());
								
								if (dragElement!=null)
								{
									
									// For a non-premium user, a drop that leaves the target sector
									// with more than one operation starts the buy flow. Unless the
									// item already bounced off a full sector, it returns to its
									// origin with its normal icon and the state is saved.
									if (!MainActivity.checker.getPremium() && dragElement.where.sector.operations.size() > 1 && addedToBadSector ==false)
									{
										
										BuyRateButtons bbtn = new BuyRateButtons();
										bbtn.setFragmentManager(getActivity().getFragmentManager());
										bbtn.buyClickFlow(getActivity());
										removeElementInPosition(dragElement.where);
										addElementInPosition(dragElement.from,dragElement,false);
										
										dragElement.from.sector.view.postInvalidate();
										dragElement.where.sector.view.postInvalidate();
										
										
										PrefGetter.getInstance(getContext()).plainSave(getContext(), sectorList);
										vibrationSignal();
										dragElement = null;
										return true;
									}
									
									
									// An item released while hidden is first reinserted at its
									// origin, so the branches below always find it in a slot.
									if (dragElement.hiding)
									{
										addElementInPosition(dragElement.from,dragElement,true);
										dragElement.hiding = false;
									}
									// Release over the action zone deletes the item from its
									// current slot and saves.
									if (actionHit.contains(v.getLeft() + (int) ev.getX(), v.getTop() + (int) ev.getY()))
									{
										removeElementInPosition(dragElement.where);
										
										dragElement.where.sector.view.postInvalidate();
										vibrationSignal();
										PrefGetter.getInstance(getContext()).plainSave(getContext(), sectorList);
									}else
									{
										// The add placeholder opens SelectLinkDialog. On dismiss
										// the placeholder slot is removed, and a chosen operation
										// other than another addAction is inserted at that index
										// with its normal icon. A null result leaves nothing
										// there, and the state is saved either way.
										if(dragElement.operations[2].compareTo("addAction")==0)
										{
											vibrationSignal();
											if (addedToBadSector==false)
											{
												final SelectLinkDialog select = new SelectLinkDialog(getContext());
												select.setResult(dragElement.operations);
												select.show();
												
												select.setOnDismissListener(new DialogInterface.OnDismissListener()
												{
													@Override
													public void onDismiss(DialogInterface dialog)
													{
														removeElementInPosition(dragElement.where);
														String[] result = ((SelectLinkDialog)dialog).getResult();
														
														if (result != null)
														{
															if (result[2].compareTo("addAction")!=0)
															{
																dragElement.where.sector.operations.add(dragElement.where.subElementIndx, result);
																
																Bitmap icon = Hint.getInstance(getContext()).getOperationImage(getContext(), dragElement.where.sector.operations.get(dragElement.where.subElementIndx), true,getScaleFactor()).sectorBitmap;
																dragElement.where.sector.view.addIconBitmap(icon,dragElement.where.subElementIndx);
																
																
															}
														}
														
														
														PrefGetter.getInstance(getContext()).plainSave(getContext(), sectorList);
														dragElement.where.sector.view.postInvalidate();
														dragElement=null;
													}
												});
											}
										}
										else if (currenElement!=null && currenElement.sector!=null)
										{
											// The drop commits only when the finger is over the
											// slot the item now occupies. Anywhere else on the
											// ring, the item returns to its origin.
											if (currenElement.sector.id!=dragElement.where.sector.id || currenElement.subElementIndx!=dragElement.where.subElementIndx)
											{
												
												removeElementInPosition(dragElement.where);
												addElementInPosition(dragElement.from,dragElement,false);
												
												dragElement.from.sector.view.postInvalidate();
												dragElement.where.sector.view.postInvalidate();
												
												PrefGetter.getInstance(getContext()).plainSave(getContext(), sectorList);
												vibrationSignal();
												dragElement=null;
											}
											else
											{
												
												removeElementInPosition(dragElement.where);
												// Re-adding at the same index swaps the drag icon
												// for the normal one.
												addElementInPosition(dragElement.where,dragElement,false);
												dragElement.where.sector.view.postInvalidate();
												
												PrefGetter.getInstance(getContext()).plainSave(getContext(), sectorList);
												vibrationSignal();
												dragElement=null;
											}
										}else
										{
											// Released off the ring: the item returns to its
											// origin and the state is saved.
											removeElementInPosition(dragElement.where);
											
											addElementInPosition(dragElement.from,dragElement,false);
											
											dragElement.from.sector.view.postInvalidate();
											dragElement.where.sector.view.postInvalidate();
											
											PrefGetter.getInstance(getContext()).plainSave(getContext(), sectorList);
											vibrationSignal();
											dragElement = null;
										}
									}
								}
							}
						}else
						{
		
							// Press on a slot: the icon is highlighted, the original is kept in
							// origTouchIcon and the long press is armed. Press on the zone: a
							// temporary level-99 full-circle sector is built, holding one
							// addAction operation and an add icon; it is not added to sectorList.
							if (ev.getAction() == MotionEvent.ACTION_DOWN)
							{
								selectedElement=null;
								
								if (currenElement!=null && currenElement.sector!=null && currenElement.subElementIndx>=0)
								{
									moveDragIcon(ev.getX(),ev.getY());
									
									selectedElement=currenElement;
									
									if (selectedElement.sector.view != null && selectedElement.sector.view.iconBitmap != null && selectedElement.sector.view.iconBitmap.size() > selectedElement.subElementIndx &&  selectedElement.sector.view.iconBitmap.get(selectedElement.subElementIndx)!=null)
									{
										
										Bitmap icon = prepereSelectedIcon(selectedElement.sector.view.iconBitmap.get(selectedElement.subElementIndx));
										origTouchIcon = selectedElement.sector.view.iconBitmap.get(selectedElement.subElementIndx);
										selectedElement.sector.view.removeAtIconBitmap(selectedElement.subElementIndx);
										selectedElement.sector.view.addIconBitmap(icon,selectedElement.subElementIndx);
										selectedElement.sector.view.postInvalidate();
									
										lomgTouchHandler.postDelayed(longTouchRunble, 500);
									}
								}else
								{
									
									Rect actionHit = new Rect(actionZone.getLeft(), actionZone.getTop(), actionZone.getRight(), actionZone.getBottom());
									
									if (actionHit.contains(v.getLeft() + (int) ev.getX(), v.getTop() + (int) ev.getY()))
									{
										selectedElement=new ElementInSector();
										
										selectedElement.sector = new StickSettings.Sector(0, 99, 0, 360, 0, 25, new ArrayList<String[]>(Arrays.asList(new String[][] { { "operation:nop", "operation:nop", "addAction", "operation:nop", "operation:nop" } })));
										selectedElement.sector.view = new CircleView(getContext(), null);
										// 35dp × hint icon size/200 × scale × 2. For example, at
										// density 2 (70 px), icon size 200 and scale 2: 70×1×2×2 =
										// 280 px.
										Bitmap icon = getAddIcon((int) (((Utilities.convertDpToPixel(35, getContext()) * (PrefGetter.getInstance(getContext()).getHintIconSize() / 200F)) * getScaleFactor()*2.0f)));
										selectedElement.sector.view.addIconBitmap(icon);
										selectedElement.subElementIndx=0;
										
										moveDragIcon(ev.getX(),ev.getY());
										
										lomgTouchHandler.postDelayed(longTouchRunble, 500);
									}
								}
							}
							else if (ev.getAction() == MotionEvent.ACTION_UP )
							{
								lomgTouchHandler.removeCallbacks(longTouchRunble);
								
								// A tap counts only when press and release hit the same slot of
								// the same sector. Otherwise the icon is restored and a
								// drag-and-drop hint toast is shown.
								if (currenElement!=null && currenElement.sector!=null && selectedElement != null && selectedElement.sector != null && currenElement.sector.id == selectedElement.sector.id  && currenElement.subElementIndx == selectedElement.subElementIndx)
								{
									
									vibrationSignal();
									// Non-premium users tapping a musix operation get the buy
									// flow, and the slot gets back the icon saved at press time.
									if (!MainActivity.checker.getPremium() && currenElement.sector.operations.get(currenElement.subElementIndx)[2].equals("operation:musix"))
									{
										BuyRateButtons bbtn = new BuyRateButtons();
										bbtn.setFragmentManager(getActivity().getFragmentManager());
										bbtn.buyClickFlow(getActivity());
										
										if (origTouchIcon!= null)
										{
											selectedElement.sector.view.removeAtIconBitmap(selectedElement.subElementIndx);
											selectedElement.sector.view.addIconBitmap(origTouchIcon, selectedElement.subElementIndx);
											selectedElement.sector.view.postInvalidate();
										}
									}else
									{
										final SelectLinkDialog select = new SelectLinkDialog(getContext());
										select.setResult(selectedElement.sector.operations.get(selectedElement.subElementIndx));
										select.show();
										
										select.setOnDismissListener(new DialogInterface.OnDismissListener()
										{
											@Override
											public void onDismiss(DialogInterface dialog)
											{
												// The old operation and icon are removed, then any
												// result is inserted at the same index. A null
												// result therefore deletes the operation.
												removeElementInPosition(selectedElement);
												
												String[] result = ((SelectLinkDialog)dialog).getResult();
												
												if (result != null)
												{
													selectedElement.sector.operations.add(selectedElement.subElementIndx, result);
													
													Bitmap icon = Hint.getInstance(getContext()).getOperationImage(getContext(), selectedElement.sector.operations.get(selectedElement.subElementIndx), true,getScaleFactor()).sectorBitmap;
													selectedElement.sector.view.addIconBitmap(icon,selectedElement.subElementIndx);
												}
												
												PrefGetter.getInstance(getContext()).plainSave(getContext(), sectorList);
												selectedElement.sector.view.postInvalidate();
											}
										});
									}
								}else
								{
									if (selectedElement!=null && selectedElement.sector != null && selectedElement.subElementIndx>=0)
									{
										Bitmap icon = Hint.getInstance(getContext()).getOperationImage(getContext(), selectedElement.sector.operations.get(selectedElement.subElementIndx), true,getScaleFactor()).sectorBitmap;
										selectedElement.sector.view.removeAtIconBitmap(selectedElement.subElementIndx);
										selectedElement.sector.view.addIconBitmap(icon, selectedElement.subElementIndx);
										selectedElement.sector.view.postInvalidate();
									}
									
									
									Toast.makeText(getContext(), getContext().getResources().getString(Rchooser.getStringR("preference_hint_use_dnd")), Toast.LENGTH_SHORT).show();
								}
								
								
							}
						}
					}
				}
				// Every event is consumed so the container keeps receiving the rest of the
				// gesture.
				return true;
			}
			
			
			// Inserts the icon and the operation at the same index, keeping the view's icon list
			// aligned with operations. A negative index is clamped to 0 on the passed element
			// itself.
			private void addElementInPosition(ElementInSector element,DragElement dragElement ,boolean dragIcon)
			{
				Bitmap icon = dragElement.normalIcon;
				
				if (dragIcon) icon = dragElement.dragIcon;
				
				if (element.subElementIndx<0)
				{
					element.subElementIndx=0;
				}
				
				element.sector.view.addIconBitmap(icon,element.subElementIndx);
				element.sector.operations.add(element.subElementIndx,dragElement.operations);
			}
			// Clamps the index the same way. The operation is removed only when the index is in
			// range, but the icon list is always asked to remove that index.
			private void removeElementInPosition(ElementInSector element)
			{
				if (element.subElementIndx<0)
				{
					element.subElementIndx=0;
				}
				
				if (element.sector.operations.size() > element.subElementIndx)
				{
					element.sector.operations.remove(element.subElementIndx);									
				}
				element.sector.view.removeAtIconBitmap(element.subElementIndx);
			}			
			// Always cancels the long press, re-allows parent intercepting and resets the zone
			// image. Colours and the drag icon are reset only when a drag was active.
			private void gotoViewMode()
			{
				lomgTouchHandler.removeCallbacks(longTouchRunble);
				view.getParent().requestDisallowInterceptTouchEvent(false);
				if (dragMode)
				{
					dragMode=false;
					fillSectorsColorDefault(sectorList);
					dragIcon.setVisibility(View.INVISIBLE);
				}
				actionZone.setImageDrawable(getContext().getResources().getDrawable(Rchooser.getDrawableR("settings_stick_normal")));
			}
			
			// Same angle mapping as presentation mode, but in radians and with strict bounds. The
			// first sector whose radius band and angle range contain the touch wins, and its slot
			// is set only when the computed index is in range.
			private ElementInSector findElementAtPosistion(float scaleWidth, float scaleHeight, float eventX, float eventY, SectorArray sectorList)
			{
				ElementInSector element =null;
				
				float dx = scaleWidth / 2.0F - eventX;
				float dy = scaleHeight / 2.0F - eventY;

				float TouchRadius = (float)Math.sqrt(Math.pow(dx, 2.0D) + Math.pow(dy, 2.0D));
				float TouchAngle = (float)Math.acos(Math.abs(dx) / TouchRadius);

				if ((dx >= 0.0F) && (dy < 0.0F)) TouchAngle = (float)(-TouchAngle + Math.PI);
				else if ((dx >= 0.0F) && (dy >= 0.0F)) TouchAngle = (float)(Math.PI + TouchAngle);
				else if ((dx < 0.0F) && (dy < 0.0F)) TouchAngle = TouchAngle;
				else if ((dx < 0.0F) && (dy >= 0.0F)) TouchAngle = (float)((2.0D * Math.PI) - TouchAngle);
				
				
				for (ArrayList<StickSettings.Sector> sectorCol : sectorList)
				{
					for (StickSettings.Sector sector : sectorCol)
					{
						float r1=sector.r1*getScaleFactor();
						float r2=sector.r2*getScaleFactor();
						if ((Utilities.convertDpToPixel(r1,getContext())  < TouchRadius) && (Utilities.convertDpToPixel(r2,getContext())   > TouchRadius))
						{
							if (((sector.getAlphaRad() < (TouchAngle)) && (sector.getBetaRad() > (TouchAngle))) || (sector.getAlphaRad() < (2.0F*Math.PI + TouchAngle)) && (sector.getBetaRad() > (2.0F*Math.PI + TouchAngle)))
							{
								element = new ElementInSector();
								element.sector=sector;
								
								if ((sector.getBetaRad() > (2.0F*Math.PI)) && (TouchAngle < sector.getAlphaRad())) TouchAngle = (float)(TouchAngle + (float)(2.0F*Math.PI));
								
								if (sector.operations.size()> 0)
								{
									float beta = sector.getBetaRad();
									float alfa = sector.getAlphaRad();
									float discretSize = (beta - alfa) / sector.operations.size();

									int calculatedSector = sector.operations.size() - (int) ((TouchAngle - sector.getAlphaRad()) / discretSize) - 1;

									if (sector.operations.size() > calculatedSector && calculatedSector >= 0)
									{
										element.subElementIndx=calculatedSector;
									}
								}
									
								return element;
							}
						}
					}
				}
				
				return element;
			} 
			
			// Places the drag icon so its bottom centre sits at the finger, keeping it visible
			// above the touch. For example, a 100×100 icon at (300,400) gets margins left 250, top
			// 300.
			private void moveDragIcon(float x,float y)
			{
				
				FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(dragIcon.getLayoutParams());
				
				
				int viewX=(int) x-(dragIcon.getWidth()/2);
				int viewY=(int) y-(dragIcon.getHeight());
				
				
				
				
				parms.leftMargin=viewX;
				parms.topMargin=viewY;

				dragIcon.setLayoutParams(parms);
			}
				
			
		});
		// Rebinding re-registers the receiver; registerUpdate unregisters first, so the receiver
		// is never registered twice.
		registerUpdate();
		
		
		
		rotateCCW = (ImageButton) view.findViewById(Rchooser.getIdR("btnRotateCCW"));
		rotateCW = (ImageButton) view.findViewById(Rchooser.getIdR("btnRotateCW"));
		mirrorHor = (ImageButton) view.findViewById(Rchooser.getIdR("btnMirrorHor"));
		mirrorVer = (ImageButton) view.findViewById(Rchooser.getIdR("btnMirrorVer"));
		
		// Hides the whole row holding the rotate button, plus the hold hint text.
		if (presentation)
		{
			((ViewGroup)rotateCCW.getParent()).setVisibility(View.GONE);
			view.findViewById(Rchooser.getIdR("tvHoldIcon")).setVisibility(View.GONE);
		}else
		{
			rotateCCW.setOnClickListener(transformListener);
			rotateCW.setOnClickListener(transformListener);
			mirrorHor.setOnClickListener(transformListener);
			mirrorVer.setOnClickListener(transformListener);
			
			int color = Utilities.getDefaultSelectedColor(getContext());

			// LightingColorFilter multiplies each channel by the colour with no added offset,
			// tinting the button icons.
			ColorFilter cf = new LightingColorFilter( color, 0);
			
			rotateCCW.getDrawable().setColorFilter(cf);
			rotateCW.getDrawable().setColorFilter(cf);
			mirrorHor.getDrawable().setColorFilter(cf);
			mirrorVer.getDrawable().setColorFilter(cf);
		}
	}

	/**
	 * Unaltered icon of the last pressed slot, restored when the buy flow refuses a tap.
	 */
	private Bitmap origTouchIcon;

	/**
	 * setPersistent(false) stops the preference storing a value itself; state goes through
	 * plainSave instead. The inflated view is reused while the parent stays the same.
	 */
	@Override
	protected View onCreateView(ViewGroup parent)
	{
		super.onCreateView(parent);
		setPersistent(false);

		View retView = view;

		if (view == null || oldParent != parent)
		{
			oldParent = parent;
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			retView = vi.inflate(Rchooser.getLayoutR("preference_hint"), parent, false);
			view = retView;
		}
		return retView;
	}

	/**
	 * unregisterReceiver throws when the receiver isn't registered; the catch lets this be called
	 * at any time.
	 */
	public void unregisterUpdate()
	{
		try
		{
			getContext().unregisterReceiver(settingUpdate);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void registerUpdate()
	{
		unregisterUpdate();

		try
		{
			IntentFilter settingIntentFilter = new IntentFilter("com.belnevo.toucher.command");
			getContext().registerReceiver(settingUpdate, settingIntentFilter);

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}	
	/**
	 * Rotates or mirrors by swapping whole operation lists between direction rows at the same
	 * level index. Four rows are assumed, each with as many levels as row 0. rotateCCW on rows
	 * [a,b,c,d] gives [b,c,d,a]; rotateCW gives [d,a,b,c]. The mirrors swap rows 1↔3 or 0↔2 and
	 * reverse every sector's operation order.
	 */
	private View.OnClickListener transformListener= new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{

			if (v == rotateCCW)
			{
				for (int i = 0; i < sectorList.get(0).size(); i++)
				{
					swapSectorOp(0, i, 1, i);
					swapSectorOp(1, i, 2, i);
					swapSectorOp(2, i, 3, i);

				}
			}
			else
				
				if (v == rotateCW)
				{
				for (int i = 0; i < sectorList.get(0).size(); i++)
				{
					swapSectorOp(0, i, 3, i);
					swapSectorOp(3, i, 2, i);
					swapSectorOp(2, i, 1, i);

				}
				}
				else
					if (v == mirrorHor)
					{
					for (int i = 0; i < sectorList.get(0).size(); i++)					
					{
						swapSectorOp(1, i, 3, i);
					}
					for (ArrayList<StickSettings.Sector> sectorRow : sectorList)
					{
						for (StickSettings.Sector sector : sectorRow)
						{
							Collections.reverse(sector.operations);
						}					
					}
					
					}
					else
						if (v == mirrorVer)
						{
						int endSec=sectorList.get(0).size();
							for (int i = 0; i <endSec; i++)
							{
								swapSectorOp(0, i, 2, i);
							}
							
							for (ArrayList<StickSettings.Sector> sectorRow : sectorList)
							{
								for (StickSettings.Sector sector : sectorRow)
								{
									Collections.reverse(sector.operations);
								}					
							}
						}
			// Each row's sectors get that row index as direction, and their views are detached and
			// nulled so hintUpdate builds fresh ones. The new layout is saved before the rebuild.
			int position = 0;
			for (ArrayList<StickSettings.Sector> sectorRow : sectorList)
			{
				for (StickSettings.Sector item : sectorRow)
				{
					item.direction = position;
					if (item.view != null)
					{
						((ViewGroup) item.view.getParent()).removeView(item.view);
						item.view = null;
					}
				}
				position++;
			}

			PrefGetter.getInstance(getContext()).plainSave(getContext(), sectorList);
			
			hintUpdate();

		}
	};
	
	/**
	 * Swaps only the list references; no operations are copied.
	 */
	private void swapSectorOp(int from, int fromIndx, int to, int toIndx)
	{

		ArrayList<String[]> opList = sectorList.get(from).get(fromIndx).operations;

		sectorList.get(from).get(fromIndx).operations = sectorList.get(to).get(toIndx).operations;

		sectorList.get(to).get(toIndx).operations = opList;
	}
	
	private void fillSectorsColorDefault(SectorArray sectorList)
	{
	for (ArrayList<StickSettings.Sector> sectorRow : sectorList)
			{
				for (StickSettings.Sector sector : sectorRow)
				{

						// Every sector returns to the hint background colour from preferences.
						fillSectorColor(sector, PrefGetter.getInstance(getContext()).getHintBgColor());
						
				}
			}
	}
	private void fillSectorsColorForFreeSpace(SectorArray sectorList)
	{
	for (ArrayList<StickSettings.Sector> sectorRow : sectorList)
			{
				for (StickSettings.Sector sector : sectorRow)
				{
					// Sectors below their level's maximum are painted as free; the rest use the
					// normal background.
					if (sector.operations.size() < getMaxIconOnSector(sector.level))
					{
						fillSectorColor(sector, freeSpaceFillColor);
					}else
					{
						fillSectorColor(sector, PrefGetter.getInstance(getContext()).getHintBgColor());
					}
				}
			}
	}
	private void fillSectorColor(StickSettings.Sector sector, int color)
	{
		// Needs a sector whose view has been built.
		sector.view.setCircleFillColor(color);
		sector.view.postInvalidate();
	}
	/**
	 * Maximum icons per level: 0→2, 1→4, 2→6, and 99 (the placeholder level)→6. Any other level
	 * gets 0, so it never accepts a drop and always looks full.
	 */
	private int getMaxIconOnSector(int level)
	{
		int result = 0;
		switch (level)
		{
			case 0:
				result = 2;
				break;
			case 1:
				result = 4;
				break;
			case 2:
				result = 6;
				break;
			case 99:
				result = 6;
				break;
			default:
				Log.d("ddd","max icon  for unknow level " + String.valueOf(level));
				break;
		}

		return result;
	}
	
	/**
	 * Adds 3dp of padding on each side, draws a white disc at alpha 180 and draws the icon over it
	 * at alpha 220. For example, a 60 px icon at density 2 gets 6 px padding, giving a 72 px
	 * bitmap with a 36 px disc radius.
	 */
	private Bitmap prepereSelectedIcon(Bitmap bitmapNormal)
	{
		int padding = (int) Utilities.convertDpToPixel(3, getContext());
		Bitmap result = Bitmap.createBitmap(bitmapNormal.getWidth() + padding*2, bitmapNormal.getHeight() + padding*2, bitmapNormal.getConfig());
		Canvas canvas = new Canvas(result);
		
		Paint circlePaint = new Paint();
		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setColor(Color.WHITE);
		circlePaint.setAlpha(180);
		canvas.drawCircle(result.getWidth()/2,result.getHeight()/2, result.getHeight()/2, circlePaint);
		
		circlePaint.setAlpha(220);
		
		canvas.drawBitmap(bitmapNormal,padding , padding, circlePaint);
		return result;
	}
	
	/**
	 * Same drawing, used for the floating drag icon.
	 */
	private Bitmap prepereDragIcon(Bitmap bitmapNormal)
	{
		int padding = (int) Utilities.convertDpToPixel(3, getContext());
		Bitmap result = Bitmap.createBitmap(bitmapNormal.getWidth() + padding*2, bitmapNormal.getHeight() + padding*2, bitmapNormal.getConfig());
		Canvas canvas = new Canvas(result);
		
		Paint circlePaint = new Paint();
		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setColor(Color.WHITE);
		circlePaint.setAlpha(180);
		canvas.drawCircle(result.getWidth()/2,result.getHeight()/2, result.getHeight()/2, circlePaint);
		
		circlePaint.setAlpha(220);
		
		canvas.drawBitmap(bitmapNormal,padding , padding, circlePaint);
		return result;
	}
	
	/**
	 * Scales width and height separately to the requested diameter, so the result is always
	 * square. For example, a 96 px source with diameter 192 is scaled ×2.
	 */
	private Bitmap getAddIcon(float iconDiameter)
	{
		Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), Rchooser.getDrawableR("settings_stick_add"));

		float scaleWidth = iconDiameter / bitmap.getWidth();
		float scaleHeight = iconDiameter / bitmap.getHeight();


		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		bitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(), bitmap.getHeight(), matrix, false);
		return bitmap;
	}
	
	
	private int getIconSize(StickSettings.Sector sect)
	{
		// 120dp × hint icon size/200 × scale factor, truncated to whole pixels.
		int size=(int)  (Utilities.convertDpToPixel(120, getContext())  * (PrefGetter.getInstance(getContext()).getHintIconSize() / 200F)*getScaleFactor());
		return size;
	}
	
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	/**
	 * Lock-free counter: when another thread changes the value between get and compareAndSet, the
	 * loop retries. Returned ids run from 1 to 0x00FFFFFF and then wrap to 1, so 0 is never
	 * returned.
	 */
	public static int generateViewId()
	{
		for (;;)
		{
			final int result = sNextGeneratedId.get();
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
			if (sNextGeneratedId.compareAndSet(result, newValue))
			{
				return result;
			}
		}
	}
	
	/**
	 * Vibrates only when tap vibration is enabled, using the power setting as the duration passed
	 * to Vibrator.vibrate, which is in milliseconds.
	 */
	private void vibrationSignal()
	{
		boolean playVibration = PrefGetter.getInstance(getContext()).getVibroTap();
		if (playVibration)
		{
			int vibroPower = PrefGetter.getInstance(getContext()).getVibroPower();
			Vibrator mVibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
			mVibrator.vibrate(vibroPower);
		}
			
	}
	
	/**
	 * A sector plus a slot index, where -1 means no slot. clone copies the index but shares the
	 * sector, so edits through either copy reach the same operations.
	 */
	class ElementInSector
	{
		public StickSettings.Sector sector = null;
		public int subElementIndx =-1;
		@Override
		public ElementInSector clone()
		{
			ElementInSector cloned = new ElementInSector();
			cloned.subElementIndx =subElementIndx;
			cloned.sector = sector;
			return cloned;
		}
	}
	
	/**
	 * Named type for the direction rows of sector lists that Hint and PrefGetter receive.
	 */
	public class SectorArray extends ArrayList<ArrayList<StickSettings.Sector>>
	{
		
	}
	
}
