package filter;

/**
 * smooths elevations with a threshold: the filtered value follows a new elevation only when it
 * differs by more than the threshold, so small jitter adds no ascent
 */
public class ElevationFilter {

	public final float threshold;
	public double filteredValue;
	public boolean hasValue;

	public ElevationFilter(float threshold) {
		this.threshold = threshold;
	}

	public ElevationFilter(float threshold, double startValue) {
		this(threshold);
		setStartValue(startValue);
	}

	/** the value until the first elevation arrives, which then replaces it */
	public void setStartValue(double startValue) {
		filteredValue = startValue;
		hasValue = false;
	}

	/**
	 * takes an elevation and returns the ascent it adds, 0 for a descent or jitter
	 */
	public double apply(double elevation) {
		if (!hasValue) {
			hasValue = true;
			filteredValue = elevation;
			return 0;
		}
		if (Math.abs(elevation - filteredValue) <= threshold) {
			return 0;
		}
		final double gain = Math.max(0, elevation - filteredValue);
		filteredValue = elevation;
		return gain;
	}

	public void addValue(double elevation) {
		apply(elevation);
	}

	public double getFilteredValue() {
		return filteredValue;
	}
}
