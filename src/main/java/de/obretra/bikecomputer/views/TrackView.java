/*
 * Draws a track's elevation profile once into an offscreen bitmap and then shows that bitmap. The
 * constructor stores the elevations, the two end coordinates and the distance. When the device is
 * online, a background task looks up place names for both ends; otherwise it keeps placeholder
 * labels. Rendering needs both a known size from onSizeChanged and the ready flag, so drawProfile
 * is tried from the constructor path, from onPostExecute and from onDraw, and only the first call
 * that meets both conditions draws. Subclasses get onProfileReady once the bitmap is complete, and
 * a click removes the view from its parent.
 */
package de.obretra.bikecomputer.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.mapsforge.core.model.LatLong;

public abstract class TrackView  extends View {

	/**
	 * Becomes true once the labels are final, right away when offline or after the geocoding task;
	 * drawProfile does nothing before that.
	 */
	private boolean ready;
	
	/**
	 * When non-null, drawProfile returns at once and onDraw copies this bitmap; clearCache and
	 * onDetachedFromWindow null it so the next onDraw renders again.
	 */
	private Bitmap mCachedBitmap;

	/**
	 * Treated as meters: the imperial branches multiply by 3.28083992 to get feet, and the first
	 * and last elements are always read, so the list needs at least one value.
	 */
	private ArrayList<Double> elevations;

	/**
	 * Zero until onSizeChanged runs, which keeps drawProfile from rendering during construction.
	 */
	private int width;

	private int height;

	/**
	 * Treated as kilometers; the imperial branch multiplies by 0.621371192 for miles.
	 */
	private float distance;

	private LatLong[] locations = new LatLong[2];
	
	private String[] labels = {"Loc 1","Loc 2"};
	
	/**
	 * Rectangle covering the whole view, used as both source and destination in onDraw.
	 */
	private Rect bounds;
	
	@SuppressLint("HandlerLeak")
	public TrackView (final Context context, ArrayList<Double> elevations, LatLong startLoc, LatLong endLoc, float distance) {
		super(context);
		try {
			this.elevations = elevations;
			this.distance = distance;
			mCachedBitmap = null;
			ready = false;
			locations[0] = startLoc;
			locations[1] = endLoc;
			if(App.isOnline(context)){
				//get the location names
				new AsyncTask<Void, Void, Void>(){

					@Override
					protected Void doInBackground(Void... arg0) {
						Geocoder geocoder;
						geocoder = new Geocoder(context, Locale.getDefault());
						List<Address> addresses;
						// Takes the locality of the first result for each end. A null locality, an
						// empty result list (get(0) throws) or any lookup error falls back to "Loc
						// 1" or "Loc 2".
						for(int i = 0; i < 2; i++){
							try{
								addresses = geocoder.getFromLocation(locations[i].latitude, locations[i].longitude, 1);
								labels[i] = addresses.get(0).getLocality();
								if(labels[i] == null){
									labels[i] = "Loc " + (i+1);
								}
							}catch(Exception e){
								labels[i] = "Loc " + (i+1);
							}
						}
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						// Runs on the UI thread after both labels are written; if layout has not
						// happened yet, drawProfile returns and a later onDraw draws instead.
						ready = true;
						if(App.debugMode){
							Log.d("TrackView", "invalidate");
						}
						drawProfile();
					}
				}.execute();
			}else{
				// Width is still 0 here, so this drawProfile call returns; the first onDraw after
				// layout does the drawing.
				ready = true;
				drawProfile();
			}
			this.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					((ViewGroup)getParent()).removeView(TrackView.this);
				}
			});
		} catch (Exception e) {
			Log.e("TrackView", "Error TrackView Constructor", e);
		}
	}

	/**
	 * Called at the end of a successful drawProfile with the finished bitmap in place.
	 */
	public abstract void onProfileReady(TrackView tv);
	
	public void drawProfile(){
		
		if(width == 0 || height == 0 || !ready){
			return;
		}
		
		if(mCachedBitmap != null){
			return;
		}
		
		try{
			Paint mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setColor(Color.BLACK);
			mPaint.setShadowLayer(1, 0.7f, 0.7f, 0xFFDEDEDE);
			mPaint.setStyle(Paint.Style.FILL);
			
			float densityDPI = getResources().getDisplayMetrics().densityDpi;
			
			// Picks a fixed text size by density bucket, for example 320 dpi falls under 400 and
			// gets 21.
			if(densityDPI < 240){
				mPaint.setTextSize(15);
			}else if(densityDPI < 300){
				mPaint.setTextSize(18);
			}else if(densityDPI < 400){
				mPaint.setTextSize(21);
			}else if(densityDPI < 450){
				mPaint.setTextSize(24);
			}else{
				mPaint.setTextSize(28);
			}
			
			mPaint.setTypeface(Typeface.DEFAULT_BOLD);
			mPaint.setTextScaleX(0.8f);

			
			int textHeight = (int) mPaint.measureText("yY");

			Paint yAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			yAxisPaint.setColor(Color.BLACK);
			yAxisPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			yAxisPaint.setStrokeWidth(1.3f);
			
			Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			backPaint.setStyle(Paint.Style.FILL);
			backPaint.setColor(Color.WHITE);
			
			Paint bPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			bPaint.setStyle(Paint.Style.STROKE);
			bPaint.setColor(0xFF2F9AFE);
			
			float density = getResources().getDisplayMetrics().density;
			float strokeWidth = 1.5f * density;
			bPaint.setStrokeWidth(strokeWidth);
			bPaint.setStrokeJoin(Paint.Join.ROUND);
			
			Path path = new Path();
			
			mCachedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			
			Canvas canvas = new Canvas(mCachedBitmap);/*the canvas to draw on*/
			
			canvas.drawRect(new Rect(0, 0, width, height), backPaint);			
			
			// The bottom fifth is the margin below the x axis; graphHeight, two thirds of it, is
			// the gap above the plot. For height 150: marginY 30, graphHeight 20, plot height
			// 150-30-20 = 100 px.
			int marginY = height/5;
			
			int graphHeight = (marginY * 2) / 3;
			
	    	double maxElev = 0.0;
	    	
	    	// maxElev starts at 0, so if every elevation is negative the maximum stays 0.
	    	double minElev = Integer.MAX_VALUE;
	    	
	    	for(int i = 0; i < elevations.size(); i++){
	    		if(elevations.get(i) > maxElev){
	    			maxElev = elevations.get(i);
	    		}
	    		if(elevations.get(i) < minElev){
	    			minElev = elevations.get(i);
	    		}
	    	}
	    	
	    	double diffElev = maxElev - minElev;
	    	
	    	// Right end of the x axis, for width 600 that is 570.
	    	int lastMarkX = width*95/100;
	    	
			canvas.drawLine(width/15, height/15, width/15, 4*(height/5),yAxisPaint);	
			
			canvas.drawLine(width/15,4*height/5, lastMarkX, 4*(height/5), yAxisPaint);	
    		
			if(!App.imperialUnits){			
				// Labels the heights at one and two thirds of the range. For height 150 the upper
				// one sits at 100/3+20 = 53 px plus half the text height.
				canvas.drawText(String.format(Locale.US, "%.0f", (minElev + 2 * diffElev / 3)), width/120, (height - (marginY) - graphHeight)/3 + graphHeight + textHeight / 2, mPaint);
					
				canvas.drawText(String.format(Locale.US, "%.0f", (minElev + diffElev / 3)), width/120, 2 * (height - marginY - graphHeight)/3 + graphHeight + textHeight / 2, mPaint);
	    		
				canvas.drawText("m", width/80, textHeight / 2 + graphHeight, mPaint);
				
			}else{				
				canvas.drawText(String.format(Locale.US, "%.0f", ((minElev + 2 * diffElev / 3) * 3.28083992f)), width/120, (height - (marginY) - graphHeight)/3 + graphHeight + textHeight / 2, mPaint);
					
				canvas.drawText(String.format(Locale.US, "%.0f", ((minElev + diffElev / 3) * 3.28083992f)), width/120, 2 * (height - marginY - graphHeight)/3 + graphHeight + textHeight / 2, mPaint);
	    		
				canvas.drawText("ft", width/80, textHeight / 2 + graphHeight, mPaint);				
			}			
			
			canvas.save();
    		
			// Each pass draws short ticks at the one-third and two-thirds heights and then shifts
			// the canvas right by width/30, giving dashed guide lines. For width 600 that is steps
			// of 20 while i < 540, 27 passes; restore undoes the shifts.
			for(int i = 0; i < width - (width/10); i+= (width/30)){
				
				canvas.drawLine(width/15, (height - marginY - graphHeight)/3 + graphHeight, width/12, (height - marginY - graphHeight)/3 + graphHeight, yAxisPaint);	
				
				canvas.drawLine(width/15, 2 * (height - marginY - graphHeight)/3 + graphHeight, width/12, 2 * (height - marginY - graphHeight)/3 + graphHeight, yAxisPaint);

				canvas.translate(width/30, 0);
	    		
			}
			
			canvas.restore();
			
			// elevation units per pixel; a flat profile keeps 1 so its line lies on the x axis
			double ratio = diffElev == 0 ? 1 : diffElev / (height - (float)marginY - graphHeight);
			
			// Subtracting this maps minElev to height - marginY, the x axis (120 for height 150),
			// and maxElev to graphHeight at the top of the plot.
			double minOffset = minElev / ratio;
						
			path.moveTo(width/15, (float) (height - (elevations.get(0) / ratio - minOffset) - marginY));
					
			boolean set = false;
			
			// Index i is placed at lastMarkX * i/(size-2) and clamped to the y axis. With 12
			// values and lastMarkX 570, i=1 gives x=57. Indexes 1 to size-3 are drawn here, then
			// the last value is drawn at lastMarkX.
			for(int i = 1; i < elevations.size() - 2; i++){
				
				float pos = (float)i / (float)(elevations.size() - 2);
				
				float x = ((float)lastMarkX) * pos;
				
				float lineX = x;
				if(x < width/15){
					lineX = width/15;
				}
				double ele = elevations.get(i);
				path.lineTo((int) lineX, (int) (float) (height - (ele / ratio - minOffset) - marginY));
				
				// Only the first interior point equal to the maximum gets the label, shifted left
				// by width/60 and raised by height*2/9.
				if(ele == maxElev && !set){
					float startX = x - (width / 60);
					if(!App.imperialUnits){				
						canvas.drawText(String.format(Locale.US, "%.0f %s", maxElev, "m"), startX, (float) (height - (elevations.get(i) / ratio - minOffset) - height*2/9), mPaint);
					}else{						
						canvas.drawText(String.format(Locale.US, "%.0f %s", maxElev * 3.28083992f, "ft"), startX, (float) (height - (elevations.get(i) / ratio - minOffset) - height*2/9), mPaint);					
					}
					set = true;
				}
			}
			
			// last point at the end of the x axis
			path.lineTo(lastMarkX, (float) (height - (elevations.get(elevations.size() - 1) / ratio - minOffset) - (height/5)));
			
			// When the maximum appears only in the last value, the label goes to a fixed spot near
			// the top right.
			if(elevations.get(elevations.size() - 1) == maxElev && !set){
				int startX = lastMarkX - lastMarkX / 12;
				int startY = height / 8;
				if(!App.imperialUnits){
					canvas.drawText(String.format(Locale.US, "%.0f %s", maxElev, "m"), startX, startY, mPaint);
				}else{
					canvas.drawText(String.format(Locale.US, "%.0f %s", maxElev * 3.28083992f, "ft"), startX, startY, mPaint);
				}
			}

			// These moves add no segments, so the stroked path is only the profile line.
			path.moveTo(lastMarkX, 4*(height/5));
			path.moveTo(width/15, 4*(height/5));
			canvas.drawPath(path, bPaint);				

			// Centers the distance under the x axis by subtracting half its measured width from
			// lastMarkX/2.
			if(!App.imperialUnits){
				canvas.drawText(String.format(Locale.US, "%.2f %s", distance, "km"), (lastMarkX/2)-(mPaint.measureText(String.format(Locale.US, "%.2f %s", distance, "km")))/2, height*14/15, mPaint);
			}else{
				canvas.drawText(String.format(Locale.US, "%.2f %s", distance * 0.621371192f, "mi"), (lastMarkX/2)-(mPaint.measureText(String.format(Locale.US, "%.2f %s", distance * 0.621371192f, "mi")))/2, height*14/15, mPaint);
			}

			// right border line
			canvas.drawLine(lastMarkX, height/15, lastMarkX, 4*(height/5), yAxisPaint);
						
			// The start name is left aligned near the y axis; the end name is right aligned to
			// lastMarkX.
			if(labels[0] != null){
				canvas.drawText(labels[0], width/20, height*12/13, mPaint);
			}	
			
			if(labels[1] != null){
				int endText = (int) mPaint.measureText(labels[1]);
				canvas.drawText(labels[1], lastMarkX - endText, height*12/13, mPaint);
			}	
	
			Bitmap imageBig = BitmapFactory.decodeResource(getResources(), R.drawable.profile_closer);
	        
	        Matrix matrix = new Matrix();
	        
	        // Centers the close icon 15 px from the right edge, 10 px from the top.
	        matrix.setTranslate(mCachedBitmap.getWidth()-(15) - (imageBig.getWidth() / 2), 10);
	        
	        canvas.drawBitmap(imageBig, matrix, null);
	        
	        onProfileReady(this);
			
		}catch(Exception e){
			Log.e("TrackView", "Error onDraw TrackView",e);
		}
	}
	
	/**
	 * Drops the bitmap and invalidates, so onDraw calls drawProfile and renders again with the
	 * current size and labels.
	 */
	public void clearCache(){
		mCachedBitmap = null;
		invalidate();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mCachedBitmap = null;
	}
	
	  @Override 
	    protected void onDraw(Canvas canvas) {
		  	super.onDraw(canvas);
		  	if(mCachedBitmap != null){
		  		canvas.drawBitmap(mCachedBitmap, bounds, bounds, null);
		  	}else{
		  		drawProfile();
		  	}
	  }
	  
	@Override
	  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	      
	      //Get the measurements from the measurespecs parameter
	      int measureWidthMode = MeasureSpec.getMode(widthMeasureSpec);
	      // EXACTLY keeps the given size; any other mode gets 600 by 150, even when AT_MOST allows
	      // less.
	      int measureWidth = MeasureSpec.getSize(widthMeasureSpec);

	      int measureHeightMode = MeasureSpec.getMode(heightMeasureSpec);
	      int measureHeight = MeasureSpec.getSize(heightMeasureSpec);

	      int width;
	      int height;

	      width = measureDimension(measureWidthMode, measureWidth, true);
	      
	      height = measureDimension(measureHeightMode, measureHeight, false);
	      
	      //MUST call this to store the measurements for the view.
	      setMeasuredDimension(width, height);
	  }
	  
	    //Determines the width or height measure
	    private int measureDimension(int mode, int size, boolean widthSize) {
	        int result;
	           
	        //Base it on the given measurements. If it's fixed, we'll use that
	        if(MeasureSpec.EXACTLY == mode){
	            result = size;
	        }else{
	            //We're being told to pick a size
	        	if(widthSize){
	        		result = 600;
	        	}else{
	 	           result = 150;
	        	}
	        }
	        
	        return result;
	    }
	    
	    @Override
	       protected void onSizeChanged(int w, int h, int oldw, int oldh)       {
	           setFocusable(true);
	           // Storing the size here is what lets drawProfile render; it runs before the first
	           // onDraw after layout.
	           this.width = w;
	           this.height = h;
	           bounds = new Rect(0,0,width,height);    	                   
	       }    	
}
