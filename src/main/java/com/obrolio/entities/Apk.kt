/*
 * Mutable record for one app package, with its store choice and an optional nested
 * build-properties record.
 */
package com.obrolio.entities

class Apk {
    var apkName: String? = null
    var applicationId: String? = null
    /**
     * Starts as the text "undefined" rather than null, unlike the other string fields.
     */
    var appStoreToUse: String? = "undefined"
    var obrolioAppInstaller: Boolean = false
    var obrolioApplicationId: String? = null
    var properties: Properties? = null
}
