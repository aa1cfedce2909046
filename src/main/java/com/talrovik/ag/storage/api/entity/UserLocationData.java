package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/** The bean containing home and work location data */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserLocationData implements Cloneable, Serializable
{
	/**
	 * Fixed at 1. Changing it makes previously serialized location data fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** Home location */
	private UserLocation homeLocation;

	/** Work location */
	private UserLocation workLocation;

	/** Indicates if home location is located to different place than work location */
	private boolean residesInDifferentLocationToWork;

	/** Creates instance */
	public UserLocationData()
	{
	}

	/**
	 * Get home location
	 * 
	 * @return Home location
	 */
	public UserLocation getHomeLocation()
	{
		// Unknown JSON properties are ignored on reading, so extra fields in stored data do not
		// stop deserialization.
		return homeLocation;
	}

	/**
	 * Get work location
	 * 
	 * @return Work location
	 */
	public UserLocation getWorkLocation()
	{
		return workLocation;
	}

	/**
	 * Check if residence in different location to work
	 * 
	 * @return True if residence in different location to work
	 */
	public boolean isResidesInDifferentLocationToWork()
	{
		// A primitive flag, so it reads as false when absent from the JSON.
		return residesInDifferentLocationToWork;
	}

	/**
	 * Set home location
	 * 
	 * @param homeLocation Home location
	 */
	public void setHomeLocation(UserLocation homeLocation)
	{
		this.homeLocation = homeLocation;
	}

	/**
	 * Set if residence in different location to work
	 * 
	 * @param residesInDifferentLocationToWork residence in different location to work
	 */
	public void setResidesInDifferentLocationToWork(boolean residesInDifferentLocationToWork)
	{
		this.residesInDifferentLocationToWork = residesInDifferentLocationToWork;
	}

	/**
	 * Set work location
	 * 
	 * @param workLocation Work location
	 */
	public void setWorkLocation(UserLocation workLocation)
	{
		this.workLocation = workLocation;
	}

}
