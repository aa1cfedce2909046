package com.talrovik.ag.storage.api.entity;

import java.util.Map;

/** An interface for translated records */
public interface Translated
{
	/**
	 * Returns element name
	 * 
	 * @return Element name
	 */
	String getName();

	/**
	 * Provides locale specific names.
	 *
	 * @return Locale specific names.
	 */
	Map<String, String> getNameI18n();
}
