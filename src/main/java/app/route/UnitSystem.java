package app.route;

import java.util.Locale;

/**
 * This class provides static constants which allow you to test for which unit system the Locale uses.
 */
public class UnitSystem {


    /**
     * Compared by identity, so callers should test against these two instances.
     */
    public static UnitSystem imperial = new UnitSystem() ;
    public static UnitSystem metric = new UnitSystem();

    /**
     * <p>Returns the metric or imperial measurement system appropriate to the
     * specified <code>Locale</code>.</p>
     *
     */
    public static UnitSystem forLocale(Locale locale) {
            String country = locale.getCountry();
            // Only these four country codes map to imperial. Any other code, including an empty
            // country, gives metric.
            if("US".equals(country)){
            	return imperial;
            } else if("GB".equals(country)){
            	return imperial;
            } else if("LR".equals(country)){
            	return imperial;
            } else if("MM".equals(country)){
            	return imperial;
            } else {
            	return metric;
            }
    }

    /**
     * <p>Returns the metric or imperial measurement system appropriate to the
     * current <code>Locale</code>.</p>
     *
     */
    public static UnitSystem forDefaultLocale() {
            return forLocale(Locale.getDefault());
    }

}
