/*
 * Holds one bike entry from an athlete's list as Gson parses it, with resource_state mapped by
 * @SerializedName; only name and distance can be read through getters.
 */
package de.obretra.bikecomputer.strava;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StravaBike implements Serializable{

	private static final long serialVersionUID = 1L;

	@Expose
	@SerializedName("resource_state")
	private Integer resourceState;
	@Expose
	private String id;
	@Expose
	private String name;
	@Expose
	private Boolean primary;
	@Expose
	private Double distance;
	public Double getDistance() {
		return distance;
	}

	public String getName() {
		return name;
	}
	
}
