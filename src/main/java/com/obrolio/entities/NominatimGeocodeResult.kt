/*
 * Holds latitude and longitude as text; both default to empty strings.
 */
package com.obrolio.entities

data class NominatimGeocodeResult(var lat: String = "", var lon: String = "")
