/*
 * Applies a typeface loaded from an app asset to a TextView, taking the asset path from the first
 * entry of the AttributeIds.CustomFontTextView attributes. Loaded typefaces are kept in a static
 * map keyed by path, so later views naming the same path reuse the typeface. Nothing is loaded in
 * the layout editor's edit mode.
 */
package de.obretra.bikecomputer.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import app.map.AttributeIds;

/**
 * TextView that uses a custom font file
 */
public class CustomFontTextView extends TextView {

	/**
	 * Shared by every instance, keyed by asset path, and created by the first constructor call
	 * outside edit mode.
	 */
	public static Map<String, Typeface> typefaceCache;
	
	public CustomFontTextView(Context context) {
		this(context,null);
	}

	public CustomFontTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public CustomFontTextView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		if(!isInEditMode()){
			if(typefaceCache == null){
				typefaceCache = new HashMap<String, Typeface>();
			}
			
			TypedArray tArray = context.obtainStyledAttributes(attrs, AttributeIds.CustomFontTextView);
			if(tArray != null){

				// With no such attribute the path is null, and the view keeps its default
				// typeface.
				String path = tArray.getString(0);
				
				if(path != null){
					Typeface tface = null;
					if(typefaceCache.containsKey(path)){
						tface = typefaceCache.get(path);
					}else{
						tface = Typeface.createFromAsset(context.getAssets(), path);
						typefaceCache.put(path, tface);
					}
					setTypeface(tface);
				}
				tArray.recycle();
			}
		}
	}
}
