/*
 * Three vehicle kinds, each tagged with a fixed integer index.
 */
package de.obretra.bikecomputer.data;

/**
 * Describes a Vehicle
 *
 */
public enum Vehicle {
	
	CAR(0),
	BICYCLE(1),
	FOOT(2);
	
	private final int index;
	
	private Vehicle(int i){
		index = i;
	}
}
