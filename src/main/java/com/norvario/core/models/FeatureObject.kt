/*
 * Holds one feature's configuration as parsed from JSON by Moshi, mapping each JSON key to a
 * property through @Json names. Instances are Java Serializable, and a feature can carry nested
 * translated copies of itself keyed by string.
 */
package com.norvario.core.models

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * Java serialization of an instance succeeds only if the nested SingleDetailButton and
 * DetailButtonsArrayItem values are serializable too.
 */
data class  FeatureObject (

    @Json(name = "adsFeed") var adsFeed: String?,
    @Json(name = "analyticsName") var analyticsName: String?,
    @Json(name = "androidURL") var androidURL: String?,
    @Json(name = "appID") var appID: String?,
    @Json(name = "apprissRegistrationText") val apprissRegistrationText: String?,
    @Json(name = "apprissRegistrationFeatureID") val apprissRegistrationFeatureID: String?,
    @Json(name = "apprissRegistrationDetailFeatureID") val apprissRegistrationDetailFeatureID: String?,
    @Json(name = "apprissRegistrationDetailText") val apprissRegistrationDetailText: String?,
    @Json(name = "backgroundHex") var backgroundHex: String?,
    @Json(name = "buttonAlpha") var buttonAlpha: String?,
    @Json(name = "cc") var cc: List<String>?,
    @Json(name = "contactButtonText") val contactButtonText: String? = "Study Contacts",
    @Json(name = "detailButton") var detailButton: SingleDetailButton?,
    @Json(name = "detailButtons") var detailButtons: List<DetailButtonsArrayItem>?,
    @Json(name = "emptyDataTitle") var emptyDataTitle: String?,
    @Json(name = "emailBCC") var emailBCC: List<String>?,
    @Json(name = "notFavoritable") var notFavoritable: Boolean = false,
    var featureID: String? = null,
    @Json(name = "formAutofillFieldID") var formAutofillFieldID: String?,
    @Json(name = "formDetailID") var formDetailID: String?,
    @Json(name = "fullImage") var fullImage: String?,
    @Json(name = "iconHex") var iconHex: String?,
    @Json(name = "image") var image: String?,
    @Json(name = "imageURL") var imageURL: String?,
    @Json(name = "inactiveImageURL") var inactiveImageURL: String?,
    @Json(name = "inactiveImageURLUseTint") var inactiveImageURLUseTint: Boolean = false,
    @Json(name = "message") var message: String?,
    @Json(name = "pinID") var pinID: String?,
    @Json(name = "popupID") var popupID: String?,
    @Json(name = "onboardingPopups") var onboardingPopups: List<String>?,
    @Json(name = "rememberPin") var rememberPin: Boolean?,
    var hasCompletedPinProtect: Boolean = false,
    @Json(name = "signupURL") var signupURL: String?,
    @Json(name = "submenuID") var submenuID: String?,
    @Json(name = "subtypes") var subtypes: List<String>?,
    @Json(name = "subject") var subject: String?,
    @Json(name = "textHex") var textHex: String?,
    @Json(name = "title") var title: String?,
    @Json(name = "translation") var translation: Map<String, FeatureObject>?,
    @Json(name = "type") var type: String?,
    @Json(name = "url") var url: String?
) : Serializable{
    // Passes all 41 primary-constructor arguments positionally, so adding, removing or reordering
    // a property means editing this list to match. The three false values land on notFavoritable,
    // inactiveImageURLUseTint and hasCompletedPinProtect. Every other argument is null. That
    // includes contactButtonText, so an object built this way has no "Study Contacts" default.
    constructor(): this(null, null, null, null, null,null, null,
    null, null, null, null, null, null, null,
    null, null, false, null, null, null, null,
    null, null, null, null, false, null, null,
    null, null, null, false, null, null, null,
    null, null, null, null, null, null)
}
