/*
 * Draws a ring segment: the area between an outer and an inner circle, bounded by start angles and
 * sweeps in degrees. It is split into one equal sector per icon bitmap, with an optional
 * highlighted sector and sub-icons drawn under the icons. Layout attributes set the radii, angles
 * and colours in init. onMeasure sizes the view and calls recalcArcs, which turns those numbers
 * into arc rectangles, corner points, per-sector angles and icon centres held in fields, and
 * onDraw only reads those fields. Adding, inserting or removing icons recalculates by default, and
 * SavedState carries the settings and derived fields through a Bundle.
 */
package com.belnevo.toucher;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Angles follow Canvas arc conventions: degrees, zero on the positive x axis, increasing clockwise
 * on screen because y grows downward.
 */
public class CircleView extends View {
	/**
	 * Takes the runtime class's simple name, so a subclass logs under its own name.
	 */
	public final String LOG_TAG = this.getClass().getSimpleName();
	
	private int circleFillColor;
	private int circleStrokeColor;
	private int circleSelectedFillColor;
	private int circleSelectedStrokeColor;
	/**
	 * Bounding squares of the outer and inner circles; recalcArcs replaces both, and they stay
	 * empty until it first runs.
	 */
	private RectF circleArc = new RectF(); 
	private RectF circleStartArc = new RectF(); 
	/**
	 * Inner-circle point at angle circleSmallStartAngle plus circleSmallEndAngle, where the
	 * outline leaves the outer arc and runs inward.
	 */
	private float xl2;
	private float yl2;
	/**
	 * Outer-circle point at circleStartAngle; the outline's last lineTo comes back here to close
	 * the segment.
	 */
	private float xr2;
	private float yr2;
	/**
	 * Per-sector versions of xl2 and yl2: one entry per icon, or a single entry for the whole
	 * shape when iconBitmap is null.
	 */
	private ArrayList<Float> xsl2;
	private ArrayList<Float> ysl2;
	/**
	 * Per-sector versions of xr2 and yr2, filled alongside xsl2 and ysl2.
	 */
	private ArrayList<Float> xsr2;
	private ArrayList<Float> ysr2;
	private Paint circlePaint; //fill circle
	private Paint circleStrokePaint; //stroke circle
	private Paint circleSelectedPaint; //Selected fill circle
	private Paint circleSelectedStrokePaint; //Selected stroke circle
	private float circleRadius;
	private float circleStartRadius;
	/**
	 * Floor for both measured dimensions: onMeasure never reports less than twice this value.
	 */
	private float circleMaxRadius;
	private float circleStartAngle;
	/**
	 * Holds a sweep in degrees, not an end angle: init reads it from the sweep attribute and every
	 * arcTo passes it as the sweep.
	 */
	private float circleEndAngle;
	/**
	 * Index into the per-sector lists; -1 or any out-of-range value draws no highlight.
	 */
	private int selectedSector = -1;
	/**
	 * -1 marks these as unset; recalcArcs replaces any negative value with the outer start angle
	 * and sweep, so by default the inner arc spans the same angles as the outer one.
	 */
	private float circleSmallStartAngle=-1f;
	private float circleSmallEndAngle=-1f;
	/**
	 * Start angle and sweep of each sector on the outer arc, built by recalcArcs in icon order.
	 */
	private ArrayList<Float> circleSelectedStartAngle;
	private ArrayList<Float> circleSelectedEndAngle;
	/**
	 * Start angle and sweep of each sector on the inner arc, built alongside the outer lists.
	 */
	private ArrayList<Float> circleSelectedSmallStartAngle;
	private ArrayList<Float> circleSelectedSmallEndAngle;
	/**
	 * These Paths are reused and reset on every draw, so onDraw allocates no Path.
	 */
	Path pathStroke = new Path();
	Path path = new Path();
	Path pathSelectedStroke = new Path();
	Path pathSelected = new Path();
	private Context thisContext;
	/**
	 * Centre of each icon, halfway between the two radii; after recalcArcs index i matches
	 * iconBitmap index i.
	 */
	private ArrayList<Float> iconX;
	private ArrayList<Float> iconY;
	public ArrayList<Bitmap> iconBitmap;
	/**
	 * Optional second bitmap per icon index, drawn under that icon at the same centre.
	 */
	private HashMap<Integer, Bitmap> subIconBitmap;
	/**
	 * Set in onMeasure; recalcArcs centres every shape on half these values, so before the first
	 * measure the centre is at the origin.
	 */
	int measuredWidth;
	int measuredHeight;

	private SubIconSetListener subIconSetListener;
	/**
	 * Called by setSubIconBitmap with the index and bitmap just stored; removals and clears make
	 * no call.
	 */
	interface SubIconSetListener {
		void OnSubIconSet(int num, Bitmap subIconBitmap);
	}
    
	/**
	 * Attributes are read first because the stroke paints take their colours from the fields init
	 * fills.
	 */
	public CircleView(Context context, AttributeSet attrs) {
		super(context,attrs);
		init(attrs);

		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setStyle(Paint.Style.FILL);

		circleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circleStrokePaint.setStyle(Paint.Style.STROKE);
		circleStrokePaint.setStrokeWidth(1.0f);
		circleStrokePaint.setColor(circleStrokeColor);

		circleSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circleSelectedPaint.setStyle(Paint.Style.FILL);

		circleSelectedStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circleSelectedStrokePaint.setStyle(Paint.Style.STROKE);
		circleSelectedStrokePaint.setStrokeWidth(1.0f);
		circleSelectedStrokePaint.setColor(circleSelectedStrokeColor);
		
		thisContext = context;
	}

	public int getCircleSelectedFillColor() {
		return circleSelectedFillColor;
	}

	public void setCircleSelectedFillColor(int circleSelectedFillColor) {
		this.circleSelectedFillColor = circleSelectedFillColor;
	}

	public int getCircleSelectedStrokeColor() {
		return circleSelectedStrokeColor;
	}

	public void setCircleSelectedStrokeColor(int circleSelectedStrokeColor) {
		this.circleSelectedStrokeColor = circleSelectedStrokeColor;
	}

	public void setSelectedSector(int selectedSector) {
		this.selectedSector = selectedSector;
	}

	/**
	 * Appends and recalculates, so the new icon gets its own sector at once.
	 */
	public void addIconBitmap(Bitmap iconBitmap) {
		addIconBitmap(iconBitmap, true);
	}
	
	/**
	 * Passing recalc false lets several icons be added with one recalcArcs at the end; until then
	 * the per-sector and icon-centre lists keep their old sizes, so recalcArcs has to run before
	 * the next draw.
	 */
	public void addIconBitmap(Bitmap iconBitmap, boolean recalc) {
		if (this.iconBitmap==null) {this.iconBitmap=new ArrayList<Bitmap>();}
		this.iconBitmap.add(iconBitmap);

		if (recalc) recalcArcs();
	}

	/**
	 * Stores or replaces the sub-icon for an index, then calls the listener if one is set. No
	 * recalculation is needed because sub-icons reuse the icon centres.
	 */
	public void setSubIconBitmap(int idx, Bitmap iconBitmap) {
		if (subIconBitmap==null) {subIconBitmap=new HashMap<Integer, Bitmap>();}
		subIconBitmap.put(idx, iconBitmap);
		
		if (subIconSetListener!=null) {
			subIconSetListener.OnSubIconSet(idx, iconBitmap);
		}
	}
	/**
	 * Creates the map if absent so the remove never meets null; the listener is not called.
	 */
	public void removeSubIconBitmap(int idx) {
		if (subIconBitmap==null) {subIconBitmap=new HashMap<Integer, Bitmap>();}
		subIconBitmap.remove(idx);
	}
	/**
	 * Swaps in a new empty map, dropping the sub-icons for every index.
	 */
	public void clearSubIconBitmaps() {
		subIconBitmap=new HashMap<Integer, Bitmap>();
	}
	public void setSubIconSetListener(SubIconSetListener subIconSetListener) {
		this.subIconSetListener = subIconSetListener;
	}
	
	/**
	 * Returns null both when no map exists yet and when the index has no entry.
	 */
	public Bitmap getSubIconBitmap(int idx) {
		if (subIconBitmap!=null && subIconBitmap.containsKey(idx)) {		
			return subIconBitmap.get(idx);
		} else {
			return null;
		}
	}

	public void insertIconBitmap(Bitmap iconBitmap, int position) {
		insertIconBitmap(iconBitmap, position, true);
	}

	/**
	 * Replaces the bitmap at an existing position and keeps the list size; a position at or past
	 * the end is ignored, and recalcArcs still runs when asked.
	 */
	public void insertIconBitmap(Bitmap iconBitmap, int position, boolean recalc) {
		if (this.iconBitmap==null) {this.iconBitmap=new ArrayList<Bitmap>();}
		if (this.iconBitmap.size()>position) {
			this.iconBitmap.remove(position);
			this.iconBitmap.add(position, iconBitmap);
		}
		if (recalc) recalcArcs();
	}

	/**
	 * Unlike insertIconBitmap, this inserts and shifts later icons up by one; position must lie
	 * between 0 and the size, as ArrayList.add requires, and it always recalculates.
	 */
	public void addIconBitmap(Bitmap iconBitmap, int position) {
		if (this.iconBitmap==null) {this.iconBitmap=new ArrayList<Bitmap>();}
		this.iconBitmap.add(position, iconBitmap);

		recalcArcs();
	}

	/**
	 * Out-of-range positions are ignored, but recalcArcs runs either way.
	 */
	public void removeAtIconBitmap(int position) {
		if (this.iconBitmap==null) {this.iconBitmap=new ArrayList<Bitmap>();}
		if (position>=0 && position<this.iconBitmap.size()) {
			this.iconBitmap.remove(position);
		}
			
		recalcArcs();
	}

	/**
	 * No recalcArcs here: the per-sector lists and icon centres keep their old entries until the
	 * next recalculation, though onDraw draws no icons from the empty list.
	 */
	public void clearIconBitmaps() {
		iconBitmap=new ArrayList<Bitmap>();
	}

	public float getCircleSmallStartAngle() {
		return circleSmallStartAngle;
	}

	/**
	 * Angle and radius setters only store the value; the geometry changes when recalcArcs next
	 * runs.
	 */
	public void setCircleSmallStartAngle(float circleSmallStartAngle) {
		this.circleSmallStartAngle = circleSmallStartAngle;
	}

	public float getCircleSmallEndAngle() {
		return circleSmallEndAngle;
	}

	public void setCircleSmallEndAngle(float circleSmallEndAngle) {
		this.circleSmallEndAngle = circleSmallEndAngle;
	}

	public int getCircleStrokeColor() {
		return circleStrokeColor;
	}

	/**
	 * Colour setters need no recalculation because onDraw applies every colour to its Paint on
	 * each draw; nothing here asks for a redraw.
	 */
	public void setCircleStrokeColor(int circleStrokeColor) {
		this.circleStrokeColor = circleStrokeColor;
	}

	public float getCircleStartAngle() {
		return circleStartAngle;
	}

	public void setCircleStartAngle(float circleStartAngle) {
		this.circleStartAngle = circleStartAngle;
	}

	public float getCircleEndAngle() {
		return circleEndAngle;
	}

	public void setCircleEndAngle(float circleEndAngle) {
		this.circleEndAngle = circleEndAngle;
	}

	public int getCircleFillColor() {
		return circleFillColor;
	}

	public void setCircleFillColor(int circleFillColor) {
		this.circleFillColor = circleFillColor;
	}

	public float getCircleMaxRadius() {
		return circleMaxRadius;
	}

	/**
	 * Read only in onMeasure, so a new value matters from the next layout pass.
	 */
	public void setCircleMaxRadius(float circleMaxRadius) {
		this.circleMaxRadius = circleMaxRadius;
	}

	public float getCircleRadius() {
		return circleRadius;
	}

	public void setCircleRadius(float circleRadius) {
		this.circleRadius = circleRadius;
	}

	public float getCircleStartRadius() {
		return circleStartRadius;
	}

	public void setCircleStartRadius(float circleStartRadius) {
		this.circleStartRadius = circleStartRadius;
	}

	/**
	 * Resolves the styleable array and each attribute index by name through Rchooser. Dimensions
	 * come back as whole pixels; angles are read as integers and stored as floats. Without
	 * attributes the radii are zero, the start angle 0 and the sweep 360; a zero outer radius is
	 * later replaced in onMeasure. The TypedArray is recycled after reading, as the framework
	 * requires.
	 */
	public void init(AttributeSet attrs) {
		TypedArray attrsArray = getContext().obtainStyledAttributes(attrs, Rchooser.getStyleableAr("circleview"));
		circleRadius = attrsArray.getDimensionPixelSize(Rchooser.getStyleableR("circleview_cRadius"), 0);
		circleStartRadius = attrsArray.getDimensionPixelSize(Rchooser.getStyleableR("circleview_cStartRadius"), 0);
		circleFillColor = attrsArray.getColor(Rchooser.getStyleableR("circleview_cFillColor"), 0xffffff);
		circleStrokeColor = attrsArray.getColor(Rchooser.getStyleableR("circleview_cStrokeColor"), 0xffffffff);
		circleSelectedFillColor = attrsArray.getColor(Rchooser.getStyleableR("circleview_cSelectedFillColor"), 0xffffff);
		circleSelectedStrokeColor = attrsArray.getColor(Rchooser.getStyleableR("circleview_cSelectedStrokeColor"), 0xffffffff);
		circleStartAngle = attrsArray.getInteger(Rchooser.getStyleableR("circleview_cAngleStart"), 0);
		circleEndAngle = attrsArray.getInteger(Rchooser.getStyleableR("circleview_cAngleSweep"), 360);
    	attrsArray.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Shifts everything one pixel right and down; recalcArcs shrinks both radii by one pixel
		// to match.
		canvas.translate(1, 1);
		circlePaint.setColor(circleFillColor);
		path.reset();
		// The outline is the outer arc clockwise from the start angle, a line in to the far end of
		// the inner arc, the inner arc traced backwards with a negative sweep, then a line out to
		// the outer start point. With start 0 and sweep 90: outer arc 0 to 90, line to the inner
		// point at 90, inner arc 90 back to 0, line to the outer point at 0.
		path.arcTo(circleArc, circleStartAngle, circleEndAngle, true);
		path.lineTo(xl2, yl2);
		path.arcTo(circleStartArc, circleSmallStartAngle+circleSmallEndAngle, -circleSmallEndAngle);
		path.lineTo(xr2, yr2);
		// The same outline is built again for the stroke so fill and edge use separate Path
		// objects.
		circleStrokePaint.setColor(circleStrokeColor);
		pathStroke.reset();
		pathStroke.arcTo(circleArc, circleStartAngle, circleEndAngle, true);
		pathStroke.lineTo(xl2, yl2);
		pathStroke.arcTo(circleStartArc, circleSmallStartAngle+circleSmallEndAngle, -circleSmallEndAngle);
		pathStroke.lineTo(xr2, yr2);
		// Fill first, then stroke, so the one-pixel edge lies on top.
		canvas.drawPath(path, circlePaint);
		canvas.drawPath(pathStroke, circleStrokePaint);
		
		// The highlight is drawn over the base shape from the selected sector's stored angles and
		// corner points; checking against the end-angle list is enough because recalcArcs fills
		// all per-sector lists to the same length.
		if (selectedSector>=0 && selectedSector<circleSelectedEndAngle.size()) {
			circleSelectedPaint.setColor(circleSelectedFillColor);
			pathSelected.reset();
			pathSelected.arcTo(circleArc, circleSelectedStartAngle.get(selectedSector), circleSelectedEndAngle.get(selectedSector), true);
			pathSelected.lineTo(xsl2.get(selectedSector), ysl2.get(selectedSector));
			pathSelected.arcTo(circleStartArc, circleSelectedSmallStartAngle.get(selectedSector)+circleSelectedSmallEndAngle.get(selectedSector), -circleSelectedSmallEndAngle.get(selectedSector));
			pathSelected.lineTo(xsr2.get(selectedSector), ysr2.get(selectedSector));
			circleSelectedStrokePaint.setColor(circleSelectedStrokeColor);
			pathSelectedStroke.reset();
			pathSelectedStroke.arcTo(circleArc, circleSelectedStartAngle.get(selectedSector), circleSelectedEndAngle.get(selectedSector), true);
			pathSelectedStroke.lineTo(xsl2.get(selectedSector), ysl2.get(selectedSector));
			pathSelectedStroke.arcTo(circleStartArc, circleSelectedSmallStartAngle.get(selectedSector)+circleSelectedSmallEndAngle.get(selectedSector), -circleSelectedSmallEndAngle.get(selectedSector));
			pathSelectedStroke.lineTo(xsr2.get(selectedSector), ysr2.get(selectedSector));
			canvas.drawPath(pathSelected, circleSelectedPaint);
			canvas.drawPath(pathSelectedStroke, circleSelectedStrokePaint);
		}
		
		// Icons are drawn last so they sit above the highlight.
		if (iconBitmap!=null) {
			for(int i=0; i<iconBitmap.size(); i++) {
				// Sub-icon first so the main icon covers it; each is centred by subtracting half
				// its size in integer pixels, so a 33-pixel-wide bitmap starts 16 pixels left of
				// the centre. A null entry skips only that bitmap.
				if (subIconBitmap!=null && subIconBitmap.get(i)!=null) {
					canvas.drawBitmap(subIconBitmap.get(i), iconX.get(i)-subIconBitmap.get(i).getWidth()/2, iconY.get(i)-subIconBitmap.get(i).getHeight()/2, null);
				}
				if (iconBitmap.get(i)!=null) {
					canvas.drawBitmap(iconBitmap.get(i), iconX.get(i)-iconBitmap.get(i).getWidth()/2, iconY.get(i)-iconBitmap.get(i).getHeight()/2, null);
				}
			}
		}
	}
	/**
	 * Recomputes all geometry from the measured size, radii, angles and icon count. Both circles
	 * are centred at half the measured size and each radius is reduced by one. With circleRadius
	 * 101, circleStartRadius 51 and a 300 by 300 view, the reduced radii are 100 and 50, circleArc
	 * spans 50 to 250 on both axes and circleStartArc 100 to 200.
	 */
	public void recalcArcs() {
		// Once filled the inner angles are no longer negative, so later changes to the outer
		// angles do not reach them.
		if (circleSmallEndAngle<0) circleSmallEndAngle=circleEndAngle;
		if (circleSmallStartAngle<0) circleSmallStartAngle=circleStartAngle;
		float circleCountRadius = circleRadius-1;
		float circleCountStartRadius = circleStartRadius-1;
		float dd = circleCountRadius*2;
		// Works out to twice the reduced inner radius: 200 times 50 over 100 gives 100.
		float dr = (dd*circleCountStartRadius)/circleCountRadius;
		float rcx = measuredWidth/(float)2;
		float rcy = measuredHeight/(float)2;
		circleArc = new RectF((measuredWidth-dd)/2, (measuredHeight-dd)/2, (measuredWidth-dd)/2+dd, (measuredHeight-dd)/2+dd);
		circleStartArc = new RectF((measuredWidth-dr)/2, (measuredHeight-dr)/2, (measuredWidth-dr)/2+dr, (measuredHeight-dr)/2+dr);
        // Degrees are converted to radians; cosine and sine give the inner-circle point where the
        // backwards inner arc begins.
        xl2 = (float) ((circleCountStartRadius * Math.cos(Math.PI * ((circleSmallEndAngle+circleSmallStartAngle)/ 180.0)))+rcx);
        yl2 = (float) ((circleCountStartRadius * Math.sin(Math.PI * ((circleSmallEndAngle+circleSmallStartAngle)/ 180.0)))+rcy);
        xr2 = (float) ((circleCountRadius * Math.cos(Math.PI * (circleStartAngle/ 180.0)))+rcx);
        yr2 = (float) ((circleCountRadius * Math.sin(Math.PI * (circleStartAngle/ 180.0)))+rcy);
        // New lists on every call, so their size equals the icon count, or one when iconBitmap is
        // null; an empty icon list leaves them all empty.
        circleSelectedEndAngle=new ArrayList<Float>();
        circleSelectedStartAngle=new ArrayList<Float>();
        circleSelectedSmallEndAngle=new ArrayList<Float>();
        circleSelectedSmallStartAngle=new ArrayList<Float>();
        xsl2 = new ArrayList<Float>();
        ysl2 = new ArrayList<Float>();
        xsr2 = new ArrayList<Float>();
        ysr2 = new ArrayList<Float>();
        if (iconBitmap!=null) {
        	//Если элементы сбоку рисуем, то надо посчитать размеры для каждого элемента
        	Log.d(LOG_TAG, "Counting SubArcs parent: alphaSmall="+circleSmallStartAngle+" diff="+circleSmallEndAngle);
			for(int i=0; i<iconBitmap.size(); i++) {
				//Align to clockwise 
        		float alphaSmall = circleSmallStartAngle+(iconBitmap.size()-i-1)*(circleSmallEndAngle)/iconBitmap.size();
				float diff = (circleSmallEndAngle)/iconBitmap.size();
				float alpha = circleStartAngle+(iconBitmap.size()-i-1)*(circleEndAngle)/iconBitmap.size();
				float diffBig = (circleEndAngle)/iconBitmap.size();
				circleSelectedEndAngle.add(diffBig);
				circleSelectedStartAngle.add(alpha);
		        circleSelectedSmallEndAngle.add(diff);
		        circleSelectedSmallStartAngle.add(alphaSmall);
		        // Corners of this sector: inner point at the end of its inner slice, outer point
		        // at its start, just as xl2 and xr2 are for the whole shape.
		        xsl2.add((float) ((circleCountStartRadius * Math.cos(Math.PI * ((diff+alphaSmall)/ 180.0)))+rcx));
		        ysl2.add((float) ((circleCountStartRadius * Math.sin(Math.PI * ((diff+alphaSmall)/ 180.0)))+rcy));
		        xsr2.add((float) ((circleCountRadius * Math.cos(Math.PI * (alpha/ 180.0)))+rcx));
		        ysr2.add((float) ((circleCountRadius * Math.sin(Math.PI * (alpha/ 180.0)))+rcy));
		        Log.d(LOG_TAG, "Counting SubArcs: "+i+"/"+iconBitmap.size()+" alphaSmall="+alphaSmall+" diff="+diff);
			}
		} else {
			Log.d(LOG_TAG, "Default SubArcs");
			// Without icons the single sector equals the whole shape, so selectedSector 0
			// highlights all of it.
			circleSelectedEndAngle.add(circleEndAngle);
			circleSelectedStartAngle.add(circleStartAngle);
		    circleSelectedSmallEndAngle.add(circleSmallEndAngle);
		    circleSelectedSmallStartAngle.add(circleSmallStartAngle);
		    xsl2.add(xl2);
		    ysl2.add(yl2);
		    xsr2.add(xr2);
		    ysr2.add(yr2);
		}
		
		// Icons are placed halfway between the inner and the outer radius
		float circleCountRadiusNew=(circleCountStartRadius+circleCountRadius)/2;
		iconX = new ArrayList<Float>();
		iconY = new ArrayList<Float>();
		if (iconBitmap!=null) {
			for(int i=0; i<iconBitmap.size(); i++) {
				// gamma is the middle of sector i's slice: the end of slice n-1-i minus half a
				// slice. In the four-icon example, i=0 gives 4 times 90 minus 45, that is 315; at
				// radius 75 around centre 150 the icon centre is about (203, 97).
				double gamma = circleStartAngle+(iconBitmap.size()-i)*(circleEndAngle)/iconBitmap.size()-((circleEndAngle)/(iconBitmap.size()*2));
				iconX.add((float) ((circleCountRadiusNew * Math.cos(Math.PI * (gamma/ 180)))+rcx));
		        iconY.add((float) ((circleCountRadiusNew * Math.sin(Math.PI * (gamma/ 180)))+rcy));
				Log.d(LOG_TAG,"a="+circleStartAngle+" b="+circleEndAngle+" g="+gamma+" r1="+circleCountStartRadius+" r2="+circleCountRadius+" rc="+circleCountRadiusNew);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Starts from the spec size, raises each side to at least twice circleMaxRadius, and when
		// no radius is set takes half the width, capped by half of measureHeight, then grows the
		// height to fit. With circleMaxRadius 0, radius 0 and AT_MOST specs of 400 by 600: the
		// first height is 0, the radius becomes 200, measureHeight now returns 400, so 200 stays
		// and the height rises to 400. The radius chosen here is kept, so later passes skip that
		// branch.
		measuredWidth = measureWidth(widthMeasureSpec);
		measuredHeight = measureHeight(heightMeasureSpec);
		if (measuredWidth<circleMaxRadius*2) measuredWidth=(int) (circleMaxRadius*2);
		if (measuredHeight<circleMaxRadius*2) measuredHeight=(int) (circleMaxRadius*2);
		if (circleRadius==0.0f) {
			circleRadius = measuredWidth/2;
			int tempRadiusHeight=measureHeight(heightMeasureSpec)/2;
			if (tempRadiusHeight<circleRadius) circleRadius=tempRadiusHeight;
			if (measuredHeight<circleRadius*2) measuredHeight=(int) (circleRadius*2);
		}
		// Must follow the size adjustments, because recalcArcs centres everything on measuredWidth
		// and measuredHeight.
		recalcArcs();
		setMeasuredDimension(measuredWidth, measuredHeight);
        Log.d("onMeasure() ::", "measuredHeight =>" + String.valueOf(measuredHeight) + "px measuredWidth => " + String.valueOf(measuredWidth) + "px");
	}

	   
	/**
	 * AT_MOST answers with the circle's diameter, ignoring the offered size; EXACTLY takes the
	 * offered size; UNSPECIFIED gives 0, which onMeasure raises to its minimum.
	 */
	private int measureHeight(int measureSpec) {
		int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec); 

        if (specMode == MeasureSpec.AT_MOST){
            // Wrap Content
            result = (int) (circleRadius*2);
        }
        else if (specMode == MeasureSpec.EXACTLY){
            // Match Parent or Exact value
            result = specSize;
        }

        return result;
    }

    /**
     * Unlike measureHeight, AT_MOST takes the whole offered width; UNSPECIFIED gives 0.
     */
    private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec); 
	      
		if (specMode == MeasureSpec.AT_MOST) {
			// Wrap Content
			result = specSize;
		} else if (specMode == MeasureSpec.EXACTLY) {
			// Match Parent or Exact value
			result = specSize;
		}

		return result;
	} 

    /**
     * Save current state of the circle view
     */
	@Override public Parcelable onSaveInstanceState(){
		// SavedState keeps references to the view's own lists, map and RectF objects; their
		// contents are written only when the parcel is built. measuredWidth and measuredHeight are
		// not saved.
		Parcelable superState = super.onSaveInstanceState();

	    SavedState ss = new SavedState(superState);
	    ss.circleArc = circleArc;
	    ss.circleStartArc=circleStartArc;
	    ss.xl2 = xl2;
	    ss.yl2 = yl2;
	    ss.xr2 = xr2;
	    ss.yr2 = yr2;
	    ss.xsl2 = xsl2;
	    ss.ysl2 = ysl2;
	    ss.xsr2 = xsr2;
	    ss.ysr2 = ysr2;
	    ss.circleRadius = circleRadius;
	    ss.circleStartRadius = circleStartRadius;
	    ss.circleMaxRadius = circleMaxRadius;
	    ss.circleFillColor = circleFillColor;
	    ss.circleStrokeColor = circleStrokeColor;
	    ss.circleSelectedFillColor = circleSelectedFillColor;
	    ss.circleSelectedStrokeColor = circleSelectedStrokeColor;
	    ss.selectedSector = selectedSector;
	    ss.circleStartAngle = circleStartAngle;
	    ss.circleEndAngle = circleEndAngle;
	    ss.circleSmallStartAngle = circleSmallStartAngle;
	    ss.circleSmallEndAngle = circleSmallEndAngle;
	    ss.circleSelectedStartAngle = circleSelectedStartAngle;
	    ss.circleSelectedEndAngle = circleSelectedEndAngle;
	    ss.circleSelectedSmallStartAngle = circleSelectedSmallStartAngle;
	    ss.circleSelectedSmallEndAngle = circleSelectedSmallEndAngle;
	    ss.iconX = iconX;
	    ss.iconY = iconY;
	    ss.iconBitmap = iconBitmap;
	    ss.subIconBitmap = subIconBitmap;
	    return ss;
	}

	/**
	 * Restore current state of the circle view from the saved state
	 * and recreate the paints
	 */
	@Override public void onRestoreInstanceState(Parcelable state) {
		// The cast expects the object produced by onSaveInstanceState above.
		SavedState ss = (SavedState) state;
	 
	   	// The parent receives the state it saved, unwrapped from this SavedState.
	   	super.onRestoreInstanceState(ss.getSuperState());
	   	circleArc = ss.circleArc;
	   	circleStartArc = ss.circleStartArc;
	   	xl2 = ss.xl2;
	   	yl2 = ss.yl2;
	   	xr2 = ss.xr2;
	   	yr2 = ss.yr2;
	   	xsl2 = ss.xsl2;
	   	ysl2 = ss.ysl2;
	   	xsr2 = ss.xsr2;
	   	ysr2 = ss.ysr2;
	   	circleRadius = ss.circleRadius;
	   	circleStartRadius = ss.circleStartRadius;
	   	circleMaxRadius = ss.circleMaxRadius;
	   	circleFillColor = ss.circleFillColor;
	   	circleStrokeColor = ss.circleStrokeColor;
	   	circleSelectedFillColor = ss.circleSelectedFillColor;
	   	circleSelectedStrokeColor = ss.circleSelectedStrokeColor;
	   	selectedSector = ss.selectedSector;
	   	circleStartAngle = ss.circleStartAngle;
	   	circleEndAngle = ss.circleEndAngle;
	   	circleSmallStartAngle = ss.circleSmallStartAngle;
	   	circleSmallEndAngle = ss.circleSmallEndAngle;
	   	circleSelectedStartAngle = ss.circleSelectedStartAngle;
	   	circleSelectedEndAngle = ss.circleSelectedEndAngle;
	   	circleSelectedSmallStartAngle = ss.circleSelectedSmallStartAngle;
	   	circleSelectedSmallEndAngle = ss.circleSelectedSmallEndAngle;
	   	iconX = ss.iconX;
	   	iconY = ss.iconY;
	   	iconBitmap = ss.iconBitmap;
	    subIconBitmap = ss.subIconBitmap;

	   	//Restore not serializable fields
	   	circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setStyle(Paint.Style.FILL);

		circleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circleStrokePaint.setStyle(Paint.Style.STROKE);
		circleStrokePaint.setStrokeWidth(1.0f);
		// Stroke colours are set here as in the constructor; fill colours are set on each draw.
		circleStrokePaint.setColor(circleStrokeColor);

		circleSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circleSelectedPaint.setStyle(Paint.Style.FILL);

		circleSelectedStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circleSelectedStrokePaint.setStyle(Paint.Style.STROKE);
		circleSelectedStrokePaint.setStrokeWidth(1.0f);
		circleSelectedStrokePaint.setColor(circleSelectedStrokeColor);
	}

	/**
	 * Saved state of the circle view, stored in a bundle inside the parcel
	 */
	private static class SavedState extends BaseSavedState {
		/**
		 * Mirrors the view's fields one for one; the -1 defaults match the view's unset values and
		 * are overwritten on both save and read.
		 */
		float xl2;
		float yl2;
		float xr2;
		float yr2;
		int circleFillColor;
		int circleStrokeColor;
		int circleSelectedFillColor;
		int circleSelectedStrokeColor;
		int selectedSector=-1;
		float circleRadius;
		float circleStartRadius;
		float circleMaxRadius;
		float circleStartAngle;
		float circleEndAngle;
		float circleSmallStartAngle=-1f;
		float circleSmallEndAngle=-1f;
		ArrayList<Float> xsl2;
		ArrayList<Float> ysl2;
		ArrayList<Float> xsr2;
		ArrayList<Float> ysr2;
		ArrayList<Float> iconX;
		ArrayList<Float> iconY;
		ArrayList<Bitmap> iconBitmap;
		HashMap<Integer, Bitmap> subIconBitmap;
		RectF circleArc;
		RectF circleStartArc;
		ArrayList<Float> circleSelectedStartAngle;
		ArrayList<Float> circleSelectedEndAngle;
		ArrayList<Float> circleSelectedSmallStartAngle;
		ArrayList<Float> circleSelectedSmallEndAngle;

	    /**
	     * Reads in the order writeToParcel wrote: the parent's state first, then one Bundle. Keys
	     * missing from the bundle read back as 0 for numbers and null for lists.
	     */
	    private SavedState(Parcel in) {
	    	super(in);
		 	Bundle bundle = in.readBundle();
		 	xl2 = bundle.getFloat("xl2");
			yl2 = bundle.getFloat("yl2");
			xr2 = bundle.getFloat("xr2");
			yr2 = bundle.getFloat("yr2");
			circleFillColor = bundle.getInt("circleFillColor");
			circleStrokeColor = bundle.getInt("circleStrokeColor");
			circleSelectedFillColor = bundle.getInt("circleSelectedFillColor");
			circleSelectedStrokeColor = bundle.getInt("circleSelectedStrokeColor");
			selectedSector = bundle.getInt("selectedSector");
			circleRadius = bundle.getFloat("circleRadius");
			circleStartRadius = bundle.getFloat("circleStartRadius");
			circleMaxRadius = bundle.getFloat("circleMaxRadius");
			circleStartAngle = bundle.getFloat("circleStartAngle");
			circleEndAngle = bundle.getFloat("circleEndAngle");
			circleSmallStartAngle = bundle.getFloat("circleSmallStartAngle");
			circleSmallEndAngle = bundle.getFloat("circleSmallEndAngle");
			// Unchecked casts: each key must hold the type writeToParcel stored under it.
			xsl2 = (ArrayList<Float>)bundle.getSerializable("xsl2");
			ysl2 = (ArrayList<Float>)bundle.getSerializable("ysl2");
			xsr2 = (ArrayList<Float>)bundle.getSerializable("xsr2");
			ysr2 = (ArrayList<Float>)bundle.getSerializable("ysr2");
			circleSelectedStartAngle = (ArrayList<Float>)bundle.getSerializable("circleSelectedStartAngle");
			circleSelectedEndAngle = (ArrayList<Float>)bundle.getSerializable("circleSelectedEndAngle");
			circleSelectedSmallStartAngle = (ArrayList<Float>)bundle.getSerializable("circleSelectedSmallStartAngle");
			circleSelectedSmallEndAngle = (ArrayList<Float>)bundle.getSerializable("circleSelectedSmallEndAngle");
			iconX = (ArrayList<Float>)bundle.getSerializable("iconX");
			iconY = (ArrayList<Float>)bundle.getSerializable("iconY");
			iconBitmap = (ArrayList<Bitmap>)bundle.getSerializable("iconBitmap");
			subIconBitmap = (HashMap<Integer, Bitmap>)bundle.getSerializable("subIconBitmap");

			// Each RectF is rebuilt from four separate floats, because writeToParcel stores the
			// edges rather than the object.
			circleArc = new RectF(bundle.getFloat("circleArcLeft"), bundle.getFloat("circleArcTop"), bundle.getFloat("circleArcRight"), bundle.getFloat("circleArcBottom"));
			circleStartArc = new RectF(bundle.getFloat("circleStartArcLeft"), bundle.getFloat("circleStartArcTop"), bundle.getFloat("circleStartArcRight"), bundle.getFloat("circleStartArcBottom"));
	    }

		/**
		 * Used when saving; onSaveInstanceState then sets the fields directly.
		 */
		SavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * Every key written here must match the name read in SavedState(Parcel); a mismatched key
		 * reads back as zero or null.
		 */
		@Override public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			Bundle bundle = new Bundle();
			
			bundle.putFloat("xl2", xl2);
			bundle.putFloat("yl2", yl2);
			bundle.putFloat("xr2", xr2);
			bundle.putFloat("yr2", yr2);
			bundle.putInt("circleFillColor", circleFillColor);
			bundle.putInt("circleStrokeColor", circleStrokeColor);
			bundle.putInt("circleSelectedFillColor", circleSelectedFillColor);
			bundle.putInt("circleSelectedStrokeColor", circleSelectedStrokeColor);
			bundle.putInt("selectedSector", selectedSector);
			bundle.putFloat("circleRadius", circleRadius);
			bundle.putFloat("circleStartRadius", circleStartRadius);
			bundle.putFloat("circleMaxRadius", circleMaxRadius);
			bundle.putFloat("circleStartAngle", circleStartAngle);
			bundle.putFloat("circleEndAngle", circleEndAngle);
			bundle.putFloat("circleSmallStartAngle", circleSmallStartAngle);
			bundle.putFloat("circleSmallEndAngle", circleSmallEndAngle);
			bundle.putSerializable("xsl2", xsl2);
			bundle.putSerializable("ysl2", ysl2);
			bundle.putSerializable("xsr2", xsr2);
			bundle.putSerializable("ysr2", ysr2);
			bundle.putSerializable("circleSelectedStartAngle", circleSelectedStartAngle);
			bundle.putSerializable("circleSelectedEndAngle", circleSelectedEndAngle);
			bundle.putSerializable("circleSelectedSmallStartAngle", circleSelectedSmallStartAngle);
			bundle.putSerializable("circleSelectedSmallEndAngle", circleSelectedSmallEndAngle);
			bundle.putSerializable("iconX", iconX);
			bundle.putSerializable("iconY", iconY);
			bundle.putSerializable("iconBitmap", iconBitmap);
			bundle.putSerializable("subIconBitmap", subIconBitmap);
			
			// circleArc and circleStartArc stay empty until onMeasure has run recalcArcs.
			bundle.putFloat("circleArcLeft", circleArc.left);
			bundle.putFloat("circleArcRight", circleArc.right);
			bundle.putFloat("circleArcTop", circleArc.top);
			bundle.putFloat("circleArcBottom", circleArc.bottom);
			
			bundle.putFloat("circleStartArcLeft", circleStartArc.left);
			bundle.putFloat("circleStartArcRight", circleStartArc.right);
			bundle.putFloat("circleStartArcTop", circleStartArc.top);
			bundle.putFloat("circleStartArcBottom", circleStartArc.bottom);
			out.writeBundle(bundle);
		}

		/**
		 * Parcelable requires this so the framework can rebuild a SavedState from a parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR =
		        new Parcelable.Creator<SavedState>() {
		    public SavedState createFromParcel(Parcel in) {
		      return new SavedState(in);
		    }

		    public SavedState[] newArray(int size) {
		      return new SavedState[size];
		    }
		  };

		/**
		 * Copies a Float list into a primitive array, writing NaN for null entries; an empty list
		 * gives an empty array.
		 */
		private float[] listToArray(ArrayList<Float> input) {
			float[] floatArray = new float[input.size()];
			int i = 0;
			for (Float f : input) {
			    floatArray[i++] = (f != null ? f : Float.NaN);
			}
			return floatArray;
		} 
	}
}
