/*
 * Holds the access and refresh tokens that Gson reads from the JSON keys access_token and
 * refresh_token; @Expose only matters for a Gson built to skip fields that lack it.
 */
package de.obretra.bikecomputer.strava;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Strava's token answer, kept serialized between starts
 */
public class Strava implements Serializable {

	/**
	 * a fixed id keeps stored objects readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	@SerializedName("access_token")
	@Expose
	private String accessToken;
	@SerializedName("refresh_token")
	@Expose
	private String refreshToken;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}
}
