/*
 * Build metadata record; text fields start null, while both SDK levels default to zero.
 */
package com.obrolio.entities

class Properties {
    var buildDateTime: String? = null
    var environment: String? = null
    var gitCommitHash: String? = null
    var minSdk: Int = 0
    var targetSdk: Int = 0
    var version: String? = null
    var versionCode: String? = null
}
