/*
 * Holds an athlete profile that Gson builds from JSON. @SerializedName maps snake_case keys such
 * as friend_count onto the camelCase fields, and @Expose marks each field for Gson when it is set
 * to skip unexposed fields. The class is Serializable, so a parsed athlete can be written and
 * restored through Java serialization. Only a few fields have getters, and toString gives a debug
 * description that tolerates missing values.
 */
package de.obretra.bikecomputer.strava;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StravaAthlete implements Serializable {

	/**
	 * The serial version is fixed, so Java serialization reads older stored instances as long as
	 * the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	@SerializedName("resource_state")
	@Expose
	private Integer resourceState;
	@Expose
	private Integer id;
	@Expose
	private String firstname;
	@Expose
	private String lastname;
	@Expose
	private String profile;
	@SerializedName("profile_medium")
	@Expose
	private String profileMedium;
	@SerializedName("badge_type_id")
	@Expose
	private Integer badgeTypeId;
	@Expose
	private String city;
	@Expose
	private String state;
	@Expose
	private String country;
	@Expose
	private String sex;
	/**
	 * friend, follower and ftp are typed Object, so Gson keeps whatever JSON value arrives (null,
	 * string, number or nested object) in its generic form.
	 */
	@Expose
	private Object friend;
	@Expose
	private Object follower;
	@SerializedName("friend_count")
	@Expose
	private Integer friendCount;
	@SerializedName("mutual_friend_count")
	@Expose
	private Integer mutualFriendCount;
	@SerializedName("follower_count")
	@Expose
	private Integer followerCount;
	@SerializedName("date_preference")
	@Expose
	private String datePreference;
	@SerializedName("measurement_preference")
	@Expose
	private String measurementPreference;
	@Expose
	private String email;
	@Expose
	private Boolean premium;
	@SerializedName("created_at")
	@Expose
	private String createdAt;
	@SerializedName("updated_at")
	@Expose
	private String updatedAt;
	@Expose
	private Object ftp;
	/**
	 * The lists start empty. A key missing from the JSON leaves the empty list in place, but an
	 * explicit JSON null replaces it.
	 */
	@Expose
	private List<Object> clubs = new ArrayList<Object>();
	@Expose
	private List<StravaBike> bikes = new ArrayList<StravaBike>();
	@Expose
	private List<Object> shoes = new ArrayList<Object>();

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		// The identity hash tells instances apart even when id is null.
		sb.append("stravaAthlete=").append(System.identityHashCode(this));
		if(id != null){
			sb.append(", id=").append(id);
		}else{
			sb.append("id null");
		}
		if(firstname != null){
			sb.append(", firstName=").append(firstname);
		}else{
			sb.append("firstName null");
		}
		if(lastname != null){
			sb.append(", lastName=").append(lastname);
		}else{
			sb.append("lastName null");
		}
		// Null lists, empty lists and null elements each produce their own text, so no branch
		// dereferences null.
		if(bikes != null){
			if(bikes.size() == 0){
				sb.append("bikes empty");
			}
			else{
				for(StravaBike b : bikes){
					if(b != null){
						sb.append(", bike=").append(System.identityHashCode(b));
						sb.append(", bike.name").append(b.getName());
						sb.append(", bike.distance").append(b.getDistance());
					}
					else{
						sb.append("bike null");
					}
				}
			}
		}
		else{
			sb.append("bikes null");
		}
		
		return sb.toString();
	}

	/**
	 * Returns the live list rather than a copy, so changes by the caller alter this athlete.
	 */
	public List<StravaBike> getBikes() {
		return bikes;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}

	public String getFirstname() {
		return firstname;
	}

	public Integer getId() {
		return id;
	}

	public String getLastname() {
		return lastname;
	}

	public String getProfile() {
		return profile;
	}
	public String getState() {
		return state;
	}
	
}
