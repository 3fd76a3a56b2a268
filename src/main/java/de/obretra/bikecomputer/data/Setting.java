/*
 * Defines every settings entry, grouped by name prefix, and provides static methods that each
 * return one group as a fresh, ordered ArrayList. Some groups depend on the device or the platform
 * API level. The enum is Parcelable: a constant is written as its ordinal int and read back by
 * indexing values(), so the writing and reading side must share the same constant order.
 */
package de.obretra.bikecomputer.data;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import de.obretra.bikecomputer.App;

import java.util.ArrayList;

public enum Setting implements Parcelable{

	BASE_IAP,
	BASE_MAP,
	BASE_DATA,
	BASE_UNITS,
	BASE_SCREEN,
	BASE_UPLOAD,
	BASE_ABOUT,
	BASE_SIMULATE,
	
	DATA_APP_FOLDER,
	DATA_AUDIO_FEEDBACK,
	DATA_ELEV_CORRECTION,
	DATA_HOME_SETTINGS,
	DATA_ENERGY_EXEMPT,

	MAP_SELECTION,
	MAP_CLEAR_CACHE,
	MAP_ROTATION,
	MAP_SCALE,
	MAP_RATIO,
	MAP_HW_ACC,
	MAP_THEME_OPEN_ANDRO,
	MAP_DIR_POS_ICON,
	
	SCREEN_KEEP_ON,
	SCREEN_ORIENTATION,
	SCREEN_FOLLOWS,

	UNIT_MILES,
	UNIT_OVERRIDE,

	HOME_POSITION,
	HOME_SET,
	HOME_DELETE,

	UPLOAD_VELO_HERO,
	UPLOAD_STRAVA,
	UPLOAD_RENN_MTB,
	UPLOAD_TWITTER,
	
	RENN_SITE,
	RENN_API,
	RENN_BIKES,
	
	ABOUT_HELP,
	ABOUT_RATE,
	ABOUT_GET_PRO,
	ABOUT_LICENCES,
	ABOUT_TUTORIAL,
	ABOUT_ANALYTICS,
	ABOUT_PRIVACY_POLICY,
	ABOUT_VERSION,
	ABOUT_COPYRIGHT;
	

	/**
	 * A new list is built on every call, so callers may modify it freely. Entries appear in add
	 * order, not declaration order, and ABOUT_ANALYTICS is not included.
	 */
	public static ArrayList<Setting> aboutSettings(){

		ArrayList<Setting> abouts = new ArrayList<Setting>();

		abouts.add(ABOUT_HELP);
		abouts.add(ABOUT_RATE);
		abouts.add(ABOUT_GET_PRO);
		abouts.add(ABOUT_LICENCES);
		abouts.add(ABOUT_TUTORIAL);
		abouts.add(ABOUT_PRIVACY_POLICY);
		abouts.add(ABOUT_VERSION);
		abouts.add(ABOUT_COPYRIGHT);
		
		return abouts;
	}

	/**
	 * The seven fixed entries always come first. BASE_SIMULATE is appended last, and only on a
	 * developer device or an emulator.
	 */
	public static ArrayList<Setting> baseSettings(final Context ctx){
		final ArrayList<Setting> bases = new ArrayList<Setting>();

		bases.add(BASE_IAP);
		bases.add(BASE_MAP);
		bases.add(BASE_DATA);
		bases.add(BASE_UNITS);
		bases.add(BASE_SCREEN);
		bases.add(BASE_UPLOAD);
		bases.add(BASE_ABOUT);
		
		if(App.isDeveloperDevice(ctx) || App.isEmulator()){
			bases.add(BASE_SIMULATE);
		}
		
		return bases;
	}

	/**
	 * The add order differs from the declaration order. For example, DATA_HOME_SETTINGS comes
	 * second here but fourth in the enum.
	 */
	public static ArrayList<Setting> dataSettings(final Context ctx){
		final ArrayList<Setting> data = new ArrayList<Setting>();

		data.add(DATA_APP_FOLDER);
		data.add(DATA_HOME_SETTINGS);
		data.add(DATA_ELEV_CORRECTION);
		data.add(DATA_AUDIO_FEEDBACK);
		// DATA_ENERGY_EXEMPT is listed only on API level 23 and higher. On older levels the list
		// has four entries.
		if(Build.VERSION.SDK_INT >= 23){
			data.add(DATA_ENERGY_EXEMPT);
		}
		return data;
	}

	public static ArrayList<Setting> homeSettings(){
		final ArrayList<Setting> home = new ArrayList<Setting>();
		
		home.add(HOME_POSITION);
		home.add(HOME_SET);
		home.add(HOME_DELETE);
		
		return home;
	}
	
	
	/**
	 * MAP_DIR_POS_ICON is declared in the enum but not added to this list.
	 */
	public static ArrayList<Setting> mapSettings(){
		final ArrayList<Setting> map = new ArrayList<Setting>();

		map.add(MAP_SELECTION);
		map.add(MAP_CLEAR_CACHE);
		map.add(MAP_ROTATION);
		map.add(MAP_SCALE);
		map.add(MAP_RATIO);
		map.add(MAP_HW_ACC);
		map.add(MAP_THEME_OPEN_ANDRO);

		return map;
	}
	
	public static ArrayList<Setting> rennSettings(){

		final ArrayList<Setting> renn = new ArrayList<Setting>();

		renn.add(RENN_SITE);
		renn.add(RENN_API);
		renn.add(RENN_BIKES);
		
		return renn;
		
	}

	public static ArrayList<Setting> screenSettings(){
		final ArrayList<Setting> screen = new ArrayList<Setting>();

		screen.add(SCREEN_KEEP_ON);
		screen.add(SCREEN_ORIENTATION);
		screen.add(SCREEN_FOLLOWS);

		return screen;
	}

	public static ArrayList<Setting> unitSettings(){
		final ArrayList<Setting> units = new ArrayList<Setting>();

		units.add(UNIT_MILES);
		units.add(UNIT_OVERRIDE);

		return units;
	}

	/**
	 * Strava is listed first, ahead of VELO_HERO, unlike the declaration order.
	 */
	public static ArrayList<Setting> uploadSettings(){
		final ArrayList<Setting> upload = new ArrayList<Setting>();

		upload.add(UPLOAD_STRAVA);
		upload.add(UPLOAD_VELO_HERO);
		upload.add(UPLOAD_RENN_MTB);
		upload.add(UPLOAD_TWITTER);

		return upload;
	}
	
	/**
	 * Reverses writeToParcel. For example, BASE_MAP is written as 1 and read back as values()[1],
	 * which is BASE_MAP. Inserting or reordering constants shifts ordinals, so a parcel would
	 * decode to a different setting.
	 */
	public static final Parcelable.Creator<Setting> CREATOR
	= new Parcelable.Creator<Setting>() {
		@Override
		public Setting createFromParcel(Parcel in) {
			return Setting.values()[in.readInt()];
		}

		@Override
		public Setting[] newArray(int size) {
			return new Setting[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.ordinal());
	}
}
