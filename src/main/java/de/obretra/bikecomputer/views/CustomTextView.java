/*
 * A bordered, single-line TextView that shows one ride value, such as speed, distance, altitude or
 * a time, with the unit suffix drawn smaller, and a bold title drawn near its lower-left corner.
 * onMeasure sizes it through measureSize, and onSizeChanged stores the size and calls initPaint.
 * initPaint derives the text size from the height and screen density and builds titlePaint, and
 * onSizeChanged then clears shortTitle so onDraw shortens the title to the new width on its next
 * pass. Most value setters format with Locale.US and shrink the unit with RelativeSizeSpan, many
 * of them through setSpannableText.
 */
package de.obretra.bikecomputer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CustomTextView extends AppCompatTextView {

	@SuppressWarnings("unused")
	public final String TAG = "CustomTextView";

	/**
	 * Read from an unnamespaced "title" resource attribute, or "" when that attribute is absent.
	 */
	public String title;
	public String shortTitle;
	
	public Paint titlePaint;
	public int height;
	public int width;
	/**
	 * Five units scaled by App.getDensityScale(), used as the title's left inset and as its margin
	 * when shortening.
	 */
	public float padding;
	/**
	 * Both are created lazily by measureTextBounds; measurePaint is the view's own paint, so it
	 * follows setTextSize.
	 */
	public Paint measurePaint;
	public Rect textBounds;

	public CustomTextView(final Context context, final String title) {
		super(context);
		this.title = title;
		padding = App.getDensityScale() * 5;
	}

	public CustomTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.title = "";

		final int textId = attrs.getAttributeResourceValue(null, "title", 0);
		if (textId != 0) {
			this.title = context.getString(textId);
		}
		padding = App.getDensityScale() * 5;
	}

	/**
	 * Takes a fraction of the integer height, with integer division, and picks the fraction by
	 * densityDpi band, e.g. height 200 at 480 dpi takes the >450 branch, giving 200*15/100 = 30.
	 * Densities from 130 to 200 fall through to the last branch. initPaint passes the result to
	 * setTextSize(float), which reads it as sp.
	 */
	public float computeTextSize() {

		float textSize = 0;
		final int densityDpi = getResources().getDisplayMetrics().densityDpi;

		if (densityDpi >= 560)
			textSize = (height * 12) / 100;
		else if (densityDpi > 500)
			textSize = (height * 14) / 100;
		else if (densityDpi > 450)
			textSize = (height * 15) / 100;
		else if (densityDpi > 400)
			textSize = (height * 16) / 100;
		else if (densityDpi > 300)
			textSize = (height * 20) / 100;
		else if (densityDpi > 200)
			textSize = (height * 22) / 80;
		else if (densityDpi < 130)
			textSize = (height * 28) / 60;
		else
			textSize = (height * 24) / 70;
		return textSize;
	}

	/**
	 * AT_MOST and EXACTLY both take the offered size. Otherwise it falls back to 133 dp wide or 70
	 * dp tall, e.g. 266 x 140 px at density 2.0.
	 */
	public final int measureSize(final int mode, final int size, final boolean width) {

		int retSize = 0;
		switch (mode) {
			case MeasureSpec.AT_MOST:
			case MeasureSpec.EXACTLY:
				retSize = size;
				break;
			case MeasureSpec.UNSPECIFIED:
			default:
				if (width) {
					retSize = (int) (133 * getResources().getDisplayMetrics().density);
				} else {
					retSize = (int) (70 * getResources().getDisplayMetrics().density);
				}
		}

		return retSize;
	}

	@Override
	public void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		
		// The shortened title is computed on the first draw after a size change and then reused.
		// It is drawn at four fifths of the height, inset by padding. titlePaint must already
		// exist, which onSizeChanged ensures.
		if(shortTitle != null){
			canvas.drawText(shortTitle, padding, height - height/5, titlePaint);
		}else{
			
			// This is the title's full width plus one padding, which shortenTitle compares against
			// the view width.
			final float spaceLeftFor =  padding + titlePaint.measureText(title, 0, title.length());		
			shortTitle = shortenTitle(title,spaceLeftFor,padding, width);
			canvas.drawText(shortTitle, padding, height - height/5, titlePaint);
		}
	}

	@Override
	public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// The measured size from super is overwritten right after, so the text content never
		// changes the view's size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int width = measureSize(widthMode, widthSize, true);
		final int height = measureSize(heightMode, heightSize, false);

		setMeasuredDimension(width, height);
	}

	@Override
	public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		height = h;
		width = w;
		// Height must be stored first, because initPaint derives both text sizes from it.
		initPaint();
		// the shortened title fits the old width only
		shortTitle = null;
	}

	/**
	 * Takes milliseconds. HH is the hour of the day, so 24 hours or more wrap, e.g. 90,000,000 ms
	 * shows "01:00 h". The trailing "h" is drawn at half size.
	 */
	public void setClockTime(final long value) {
		final SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.getDefault());
		// the value is a duration, not a time of day
		df.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		String timeWrapperString = df.format(value);

		timeWrapperString += " h";

		final SpannableString sString = new SpannableString(timeWrapperString);
		if (sString.length() > 1) {
			sString.setSpan(new RelativeSizeSpan(0.5f), sString.length() - 1, sString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		setText(sString);
	}

	public void setCurrentTime() {
		final Date dt = new Date();
		// Uses the device's 12- or 24-hour setting.
		final java.text.DateFormat df = DateFormat.getTimeFormat(getContext());

		final String currentTime = df.format(dt);

		setText(currentTime);
	}

	/**
	 * Takes meters and rounds the feet value. Strings over six characters shrink the unit and its
	 * space to 0.45, shorter ones only the unit to 0.5. For example, 1234 m gives "1234 m" with
	 * "m" halved, and imperial gives 4049 ft, "4049 ft", with " ft" at 0.45.
	 */
	public void setAltitude(final int altitude, final boolean imperial) {

		int altInFormat = altitude;

		if (imperial) {
			altInFormat = Math.round(altitude * 3.28084f);
		}

		final String convertedElevation = String.format(Locale.US, "%d %s", altInFormat, imperial ? "ft" : "m");
		final SpannableString sString = new SpannableString(convertedElevation);

		if (sString.length() > 6) {
			sString.setSpan(new RelativeSizeSpan(0.45f), sString.length() - (imperial ? 3 : 2), sString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		} else if (sString.length() > 2) {
			sString.setSpan(new RelativeSizeSpan(0.5f), sString.length() - (imperial ? 2 : 1), sString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		setText(sString);

	}

	/**
	 * Takes m/s when meterSecond is set, otherwise km/h, converting to mph if needed. The postfix
	 * length covers the unit without its space, e.g. 10 m/s metric gives "36.0 km/h" (9 chars >
	 * 8), so "km/h" is set to 0.45.
	 */
	public void setSpeed(final float speed, final boolean miles, final boolean meterSecond) {

		float convertedSpeed = speed;
		if (meterSecond) {
			convertedSpeed = miles ? speed * 2.2369363f : speed * 3.6f;
		} else if (miles) {
			convertedSpeed = 0.6213712f * convertedSpeed;
		}
		final String speedString = String.format(Locale.US, "%.1f %s", convertedSpeed, miles ? "mph" : "km/h");
		final SpannableString sString = new SpannableString(speedString);
		setSpannableText(sString, miles ? 3 : 4, 8);

	}

	public void setValue(final int value) {

		final String valueString = String.format(Locale.US, "%d", value);
		setText(valueString);

	}

	/**
	 * Always shows two decimals and no unit.
	 */
	public void setValue(final float value) {

		final String valueString = String.format(Locale.US, "%.2f", value);
		setText(valueString);

	}

	/**
	 * The last three characters are halved whatever the unit's length.
	 */
	public void setValue(final int value, final String unit) {

		final String valueString = Integer.toString(value) + " " + unit;
		final SpannableString sString = new SpannableString(valueString);
		if (sString.length() > 3) {
			sString.setSpan(new RelativeSizeSpan(0.5f), sString.length() - 3, sString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		setText(sString);
	}

	/**
	 * Only the final character is halved.
	 */
	public void setBatteryValue(final int value, final String unit) {

		final String valueString = Integer.toString(value) + " " + unit;
		final SpannableString sString = new SpannableString(valueString);
		if (sString.length() > 1) {
			sString.setSpan(new RelativeSizeSpan(0.5f), sString.length() - 1, sString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		setText(sString);

	}

	public void setElapsedTime(final long ms) {

		// Escaped percent signs make this a format for formats: with 2 it yields "%02d", with 1
		// "%01d".
		final String leadFmt = "%%0%dd";
		final String minSec = String.format(Locale.US, leadFmt, 2);
		final String hour = String.format(Locale.US, leadFmt, 1);

		// Seconds
		final long seconds = ms % (60 * 1000);
		// Minutes within the current hour, e.g. 3,725,000 ms gives 2, with 5 seconds left over, so
		// the result is "1:02:05".
		final long minutes = (ms % (60 * 60 * 1000)) / (60 * 1000);
		long hours;

		final String secondsString = String.format(minSec, seconds / 1000);
		final String minuteString = String.format(minSec, minutes);
		String hourString = null;

		// Both branches compute hours the same way and differ only in zero padding. Hours are
		// never wrapped, so 100 hours shows "100".
		if (ms < 10 * 60 * 60 * 1000) {

			hours = ms / (60 * 60 * 1000);
			hourString = String.format(hour, hours);

		} else {

			hours = ms / (60 * 60 * 1000);
			hourString = String.format(minSec, hours);
		}

		String finalString = null;

		// Under an hour the hour field is dropped, giving mm:ss.
		if (ms < 60 * 60 * 1000) {

			finalString = minuteString + ":" + secondsString;

		} else {
			finalString = hourString + ":" + minuteString + ":" + secondsString;
		}
		setText(finalString);
	}

	/**
	 * Takes meters. Metric values under 1000 show whole meters with " m" halved. Otherwise the
	 * value is shown in km or miles with two decimals, e.g. "12.34 km" (8 chars) halves " km", and
	 * "123.45 km" sets it to 0.45.
	 */
	public void setDistance(final float distance, final boolean miles) {

		if (!miles && distance < 1000) {

			final String textString = String.format(Locale.US, "%d %s", (int) distance, "m");
			final SpannableString sString = new SpannableString(textString);
			sString.setSpan(new RelativeSizeSpan(0.5f), sString.length() - 2, sString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			setText(sString);
		} else {

			final String unit = miles ? "mi" : "km";
			final float value = miles ? distance * 0.0006213712f : distance / 1000f;
			setSpannableText(new SpannableString(String.format(Locale.US, "%.2f %s", value, unit)), 3, 8);
		}
	}

	/**
	 * The value is labelled km when not imperial and is scaled by 0.6213712 for miles. At 1000 or
	 * more it shows no decimals, with the space and unit at 0.4, e.g. 1523.4 gives "1523 km".
	 * Below 1000 it shows one decimal.
	 */
	public void setOverallDistance(final float distance, final boolean miles) {

		if (distance >= 1000 || (miles && distance * 0.6213712f >= 1000)) {

			final String textString = String.format(Locale.US, "%.0f %s", miles ? distance * 0.6213712f : distance, miles ? "mi" : "km");
			final SpannableString sString = new SpannableString(textString);
			sString.setSpan(new RelativeSizeSpan(0.4f), sString.length() - 3, sString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			setText(sString);

		} else {

			final String textString = String.format(Locale.US, "%.1f %s", miles ? distance * 0.6213712f : distance, miles ? "mi" : "km");

			final SpannableString sString = new SpannableString(textString);
	
			setSpannableText(sString, 3,8);

		}
	}
	
	
	/**
	 * postfix is how many trailing characters to shrink, and limit is the length above which the
	 * smaller 0.45 factor applies. Strings no longer than postfix get no span, e.g. "5.0 mph" with
	 * postfix 3 halves "mph".
	 */
	public final void setSpannableText(final SpannableString sString, final int postfix, final int limit){
		
		if (sString.length() > limit) {
			sString.setSpan(new RelativeSizeSpan(0.45f), sString.length() - postfix, sString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		} else if (sString.length() > postfix) {
			sString.setSpan(new RelativeSizeSpan(0.5f), sString.length() - postfix, sString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		setText(sString);
		
	}

	/**
	 * Runs on every size change and resets the whole look. Because it is called from
	 * onSizeChanged, the text size follows the new height.
	 */
	public final void initPaint(){
		setTextSize(computeTextSize());
		setTextColor(getResources().getColor(R.color.black));
		setGravity(Gravity.CENTER);
		// This top padding is in raw pixels, unlike the density-scaled title padding.
		setPadding(0, 5, 0, 0);
		setMaxLines(1);
		setBackgroundResource(R.drawable.bordered_button);
		
		titlePaint = new Paint();
		titlePaint.setColor(android.graphics.Color.BLACK);
		titlePaint.setTextAlign(Align.LEFT);
		// Title text is 20% of the height, narrowed to 80% width.
		titlePaint.setTextSize((int) (height * 20 / 100));
		titlePaint.setTextScaleX(0.8f);
		titlePaint.setAntiAlias(true);
		titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
		titlePaint.setTextAlign(Align.LEFT);

		// Refits the atHome text to the new width, since its size was just reset.
		if(getText() != null && getText().equals(getContext().getString(R.string.atHome))){
			setFittedText(getText().toString());
		}
	}
	
	/**
	 * Before the first layout, width is 0 and the text is set unfitted. Otherwise it lowers the
	 * text size by one per pass and re-measures until the width is under the view width minus 10
	 * dp.
	 */
	public void setFittedText(String text){
		if(text == null || text.length() == 0){
			return;
		}
		if(width == 0){
			setText(text);
			return;
		}
		
		int lastSpace = text.lastIndexOf(" ");
		
		// This holds when the text ends in a word of at most five characters, or is at most five
		// characters with no space, since lastSpace is then -1.
		if(text.length() - lastSpace <= 6){//o.k. too short to compute
			setText(text);
			return;
		}
		
		int maxTextWidth = (int) (width - (10 * getResources().getDisplayMetrics().density));
		measureTextBounds(text);
		
		float textSize = getTextSize();
		int textWidth = textBounds.width();
		
		if(textWidth < maxTextWidth){// if text smaller than provided width staying with standard
			setText(text);
		}else{
			while(textWidth >= maxTextWidth){
				
				textSize -= 1;
				setTextSize(textSize);
				
				measurePaint.getTextBounds(text, 0, text.length(), textBounds);
				textWidth = textBounds.width();//setting text fitted	
			}
			setText(text);
		}
	}
	
	
	
	/**
	 * Returns the title unchanged if it is five characters or fewer, or if its measured width is
	 * under neededTotal. Otherwise it cuts one trailing character at a time and appends ".". It
	 * stops at the first result narrower than neededTotal after adding padding on both sides, or
	 * at six characters plus a dot, e.g. "Temperature" can shrink down to "Temper.".
	 */
	public final String shortenTitle(String toShort,float measuredWith, float free, int neededTotal){
		
		String result = toShort;
		
		if(toShort.length() <= 5){//for such a short title we assume that there will be a free space for sure
			return result;
		}
		
		if(measuredWith < neededTotal){
			return result;
		}
		if(measuredWith >= neededTotal){
			int deleted = 1;
			while(toShort.length()  - deleted > 5){
				try {
					result = toShort.substring(0, toShort.length()  - deleted++);
					result = result +".";
					float newWidth = titlePaint.measureText(result, 0, result.length()) + free + free;
					if(newWidth < neededTotal){
						break;
					}
				} catch (Exception e) {
					Log.e("CTV","exception shortening title",e);
					return result;
				}
			}
		}
		return result;
	}
	
	/**
	 * Writes into the shared textBounds, so each call overwrites the Rect returned by the previous
	 * call.
	 */
	public Rect measureTextBounds(String text){	
		if(textBounds == null){
			textBounds = new Rect();
		}
		if(measurePaint == null){
			measurePaint = getPaint();
		}
		measurePaint.getTextBounds(text,0,text.length(), textBounds);
		return textBounds;
	}

}
