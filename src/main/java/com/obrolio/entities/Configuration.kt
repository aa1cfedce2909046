/*
 * Settings holder whose dotted external keys map onto flat Kotlin properties; any key never set
 * stays null.
 */
package com.obrolio.entities

import com.fasterxml.jackson.annotation.JsonProperty

class Configuration {
    /**
     * Jackson binds the dotted JSON key to this field, so renaming the Kotlin property keeps the
     * mapping.
     */
    @JsonProperty("apkRepo.appStoreToUse")
    var apkRepoAppStoreToUse: String? = null
    @JsonProperty("apkRepo.url")
    var apkRepoUrl: String? = null
    @JsonProperty("default.sort.column")
    var defaultSortColumn: String? = null
    @JsonProperty("default.sort.order")
    var defaultSortOrder: String? = null
    var nominatimFallbackServer: String? = null
    var nominatimServer: String? = null
    var osrmServer: String? = null
    var tileServer: String? = null
}
