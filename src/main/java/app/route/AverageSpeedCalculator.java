/*
 * Keeps a running weighted mean in BigDecimal: each sample updates sum, total weight and cached
 * average, while reset zeroes them and restamps the start time.
 */
package app.route;

import java.math.BigDecimal;

/**
 * Average speed calculator which allows weighted averages
 */
public class AverageSpeedCalculator { 
	
	public BigDecimal average;
	public BigDecimal totalWeight;
	public BigDecimal weightedSum;

	public long startTimeMillis;
	
	
	public AverageSpeedCalculator() {
		this.reset();
	}


	public void addWeightedSample(double sample, double weight) {
		BigDecimal sampleDecimal = BigDecimal.valueOf(sample * weight);
		weightedSum = weightedSum.add(sampleDecimal);
		totalWeight = totalWeight.add(BigDecimal.valueOf(weight));
		// If total weight is still zero, as after a zero-weight first sample, this division throws
		// ArithmeticException.
		average = weightedSum.divide(totalWeight, 2);
	}
	
	public void reset() {
		startTimeMillis = System.currentTimeMillis();
		weightedSum = new BigDecimal(0);
		totalWeight = new BigDecimal(0);
		average = new BigDecimal(0);
	}
	
	public void addSample(double sample) {
		addWeightedSample(sample, 1d);
	}
	
	public double getAverage(){
		return average.doubleValue();
	}
	

}
