/*
 * Wraps a list of route summaries, empty unless routes are supplied.
 */
package com.obrolio.entities

data class OSRMResult(var routes: List<OSRMResultRouteSummary> = emptyList())
