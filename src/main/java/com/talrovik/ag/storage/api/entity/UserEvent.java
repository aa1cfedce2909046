package com.talrovik.ag.storage.api.entity;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;

/**
 * The UserEvent entity representing user events.
 */
public class UserEvent implements Serializable
{
	/**
	 * Fixed at 1. Changing it makes previously serialized events fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** By date events comparator, newest first. */
	public static Comparator<UserEvent> ByDateComparator = new SerializableUserEventComparatorByTimestamp().reversed();

	/** Event data. */
	private Map<String, Object> data;

	/** Event timestamp. */
	private Long timestamp;

	/** Event type. */
	private UserEventType type;

	/** Default event. */
	public UserEvent()
	{

	}

	/**
	 * Create event with given type, data and timestamp.
	 *
	 * @param type the type.
	 * @param data the data.
	 * @param timestamp the timestamp.
	 */
	public UserEvent(final UserEventType type, final Map<String, Object> data, final Long timestamp)
	{
		// Assigns through the setters, so subclasses that override them also see constructor
		// values.
		this.setType(type);
		this.setData(data);
		this.setTimestamp(timestamp);
	}

	/**
	 * Gets the data.
	 *
	 * @return the data.
	 */
	public Map<String, Object> getData()
	{
		return data;
	}

	/**
	 * Gets the timestamp.
	 *
	 * @return the timestamp.
	 */
	public Long getTimestamp()
	{
		return timestamp;
	}

	/**
	 * Gets the type.
	 * 
	 * @return the type.
	 */
	public UserEventType getType()
	{
		return type;
	}

	/**
	 * Sets the data.
	 *
	 * @param data the data to set.
	 */
	public void setData(final Map<String, Object> data)
	{
		this.data = data;
	}

	/**
	 * Sets the timestamp.
	 *
	 * @param timestamp the timestamp to set.
	 */
	public void setTimestamp(final Long timestamp)
	{
		this.timestamp = timestamp;
	}

	/**
	 * Sets the type.
	 *
	 * @param type the type to set.
	 */
	public void setType(final UserEventType type)
	{
		this.type = type;
	}

	/** User event types. */
	public enum UserEventType
	{
		/** Password change event. */
		PasswordChange
	}

	/** The serializable comparator for user events by timestamp. */
	public static class SerializableUserEventComparatorByTimestamp implements Comparator<UserEvent>, Serializable
	{
		/**
		 * Serializable, so a collection holding ByDateComparator can be serialized along with it.
		 */
		private static final long serialVersionUID = 1L;

		@Override
		public int compare(final UserEvent o1, final UserEvent o2)
		{
			if (o1 == null)
			{
				// A null event sorts first here. Reversed in ByDateComparator, it therefore sorts
				// last.
				return -1;
			}
			if (o2 == null)
			{
				return 1;
			}
			// missing timestamps count as 0
			return Optional.ofNullable(o1.getTimestamp()).orElse(0L)
				.compareTo(Optional.ofNullable(o2.getTimestamp()).orElse(0L));
		}
	}
}
