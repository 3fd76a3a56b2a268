/*
 * Holds the stored totals of one ride plus the state of an ascent estimator fed with speed
 * samples. Either constructor sets the totals and creates the speed window. addSpeedSample then
 * adjusts ascent on each call. reset clears only the estimator state, leaving ascent and the other
 * totals as they are.
 */
package app.route;

import de.obretra.bikecomputer.App;

import java.util.LinkedList;
import java.util.Queue;

/**
 * data holder class for a ride session
 */
public class RideSession {

	
	public float averageSpeed,distance,topSpeed;
	public int sessionId,ascent;
	public long movingTime,totalTime,startTime;
	public String title,bike,url;
	public boolean elevationUpdated;
	
	/**
	 * Positive changes in the speed average collected since the last commit into ascent; never
	 * left negative after a warmed-up sample.
	 */
	public double pendingAscent = 0d;
	public Queue<Double> speedWindow = null; // helper variable to calculate accurate ascent
	public double baseline = 0d;
	public boolean warmedUp = false;
	public int warmupCount = 0;
	/**
	 * Warmed-up samples since the last commit or discard; decides which threshold tier in
	 * addSpeedSample applies.
	 */
	public int sampleCount;

	public RideSession(int sessionId, float averageSpeed, float distance,
			int ascent,long movingTime,long startTime, float maxSpeed, String title, String bike, long totalTime, String url,boolean elevationUpdated) {
		this.sessionId = sessionId;
		this.averageSpeed = averageSpeed;
		this.distance = distance;
		this.ascent = ascent;
		this.movingTime = movingTime;
		this.startTime = startTime;
		this.topSpeed = maxSpeed;
		this.title = title;
		this.bike = bike;
		this.totalTime = totalTime;
		this.url = url;
		this.elevationUpdated = elevationUpdated;
		speedWindow = new LinkedList<Double>();
	}
	
	public RideSession(long startTime)
	{
		this.startTime = startTime;
		movingTime = 0l;
		averageSpeed = 0f;
		sessionId = 0;
		distance = 0f;
		topSpeed = 0f;
		ascent = 0;
		totalTime = 0l;
		title = App.getTimeOfDayRideName();
		bike = "";
		url = null;
		elevationUpdated = false;
		
		if(speedWindow == null)
		{
			speedWindow = new LinkedList<Double>();
		}
	}
	
	public void reset()
	{
		warmedUp = false;
		warmupCount =0;
		baseline = 0.0;
		speedWindow.clear();
		sampleCount = 0;
		pendingAscent = 0.0;
	}
	
	public void addSpeedSample(double rawSpeedKmh) {
		
	    // warmup
	    if (!warmedUp) warmupCount++;
	    // The first 20 calls only count. From call 21 samples enter the window. On call 26 the
	    // window first exceeds five, is trimmed back to five and yields its mean, and that same
	    // call sets warmedUp.
	    if (!warmedUp && warmupCount > 25) warmedUp = true;
	    
	    double speedMaKmh = 0.0; // speedMaKmh working value, sma
	    
	    if (warmupCount > 20) {
	        // sma
	        speedWindow.offer(rawSpeedKmh);
	        if (speedWindow.size() > 5) {
	            speedWindow.poll();
	
	            double sum = 0.0;
	            for (Double v : speedWindow) sum += v;
	            // Divides by 5 because the window holds exactly five values here; before this
	            // point speedMaKmh stays 0.
	            speedMaKmh = sum / 5.0;
	
	            if (baseline == 0.0) {
	                baseline = speedMaKmh;
	            }
	        }
	    }

	    if (warmedUp) {

	        // baseline holds the previous call's average, so delta is the change between
	        // consecutive averages; on the first averaged call baseline was just set to that
	        // average, giving zero.
	        double delta = speedMaKmh - baseline;
	        pendingAscent += delta;
	

	        // Tiers trade age against size: after 5 samples a pending value above 8 commits, while
	        // after 20 samples above 2 is enough. For example 8.4 pending at sampleCount 5 adds 8
	        // to ascent. Beyond 21 samples without a commit the pending value is dropped.
	        if (sampleCount >= 5 && pendingAscent > 8d) {
	            ascent += (int) Math.round(pendingAscent);
	            pendingAscent = 0d;
	            sampleCount = 0;
	        } else if (sampleCount >= 10 && pendingAscent > 6d) {
	        	ascent += (int) Math.round(pendingAscent);
	            pendingAscent = 0d;
	            sampleCount = 0;
	        } else if (sampleCount >= 15 && pendingAscent > 4d) {
	        	ascent += (int) Math.round(pendingAscent);
	            pendingAscent = 0d;
	            sampleCount = 0;
	        } else if (sampleCount >= 20 && pendingAscent > 2d) {
	        	ascent += (int) Math.round(pendingAscent);
	            pendingAscent = 0d;
	            sampleCount = 0;
	        } else if (sampleCount > 21) {
	            pendingAscent = 0d;
	            sampleCount = 0;
	        }

	        // Clamping drops net decreases so they cannot cancel later increases.
	        if (pendingAscent < 0) pendingAscent = 0d;
	        sampleCount++;
	    }

	    // Runs on every call, so baseline stays 0 until averages exist.
	    baseline = speedMaKmh;
	}

	public float getAverageSpeed() {
		return averageSpeed;
	}
	
	public String getBike(){
		return bike;
	}
	
	public float getDistance() {
		return distance;
	}
	
	public int getAscent(){
		return ascent;
	}
	
	public int getSessionId() {
		return sessionId;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public long getMovingTime() {
		return movingTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public String getTitle() {
		return title;
	}

	public float getTopSpeed() {
		return topSpeed;
	}

	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url){
		this.url = url;
	}

	public boolean hasTotalTime() {
		return totalTime > 0;
	}

	public boolean isElevationUpdated() {
		return elevationUpdated;
	}
	
	public void setAverageSpeed(float avg){
		averageSpeed = avg;
	}
	
	public void setBike(String s){
		bike = s;
	}

	public void addMovingTime(long delta) {
		this.movingTime += delta;
	}
	
	public void setDistance(float dist){
		this.distance = dist;
	}
	
	public void setElevationUpdated(boolean elevationUpdated){
		this.elevationUpdated = elevationUpdated;
	}
	
	public void setSessionId(int id){
		sessionId = id;
	}
	
	public void setTotalTime(long time){
		totalTime = time;
	}
	
	public void setStartTime(long startTime){
		this.startTime = startTime;
	}

	public void setTitle(String title){
		this.title = title;
	}
	
	public void setTopSpeed(float topSpeed){
		this.topSpeed = topSpeed;
	}
	
	
}
