/*
 * Holds one route's distance as a whole number, zero by default.
 */
package com.obrolio.entities

data class OSRMResultRouteSummary(var distance: Long = 0)
