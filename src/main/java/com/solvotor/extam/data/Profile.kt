/*
 * Groups the profile models that Gson fills from JSON: ProfileDataList with a user's contact,
 * address, personal and document fields, and ProfileData, a reply that wraps one ProfileDataList.
 * Both move through an Android Parcel by writing their fields in a fixed order and reading them
 * back in that same order. ProfileData hands its single field to ProfileDataList's own parceling.
 * MembersDataList and MembersSummaryDataList nest ProfileDataList through the same readParcelable
 * call, so a change to its layout reaches them too.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/** Holder of the user-profile models. */
class Profile {

    /** A user's profile: contact, address, personal and document fields. */
    data class ProfileDataList(
        @SerializedName("UserId") val userId: String? = null,
        @SerializedName("Name") val name: String? = null,
        @SerializedName("Email") val email: String? = null,
        @SerializedName("CountryCode") val countryCode: String? = null,
        @SerializedName("MobileNo") val mobileNo: String? = null,
        @SerializedName("Gender") val gender: String? = null,
        @SerializedName("Password") val password: String? = null,
        @SerializedName("DateOfBirth") val dateOfBirth: String? = null,
        @SerializedName("Address") val address: String? = null,
        @SerializedName("DisplayAddress") val displayAddress: String? = null,
        @SerializedName("DisplayPermanentAddress") val displayPermanentAddress: String? = null,
        @SerializedName("City") val city: String? = null,
        @SerializedName("State") val state: String? = null,
        @SerializedName("Country") val country: String? = null,
        @SerializedName("Zipcode") val zipCode: String? = null,
        @SerializedName("DefaultPicture") val defaultPicture: String? = null,
        @SerializedName("DefaultPictureUrl") val defaultPictureUrl: String? = null,
        @SerializedName("ThumbImageUrl") val thumbImageUrl: String? = null,
        @SerializedName("FatherName") val fatherName: String? = null,
        @SerializedName("MotherName") val motherName: String? = null,
        @SerializedName("BloodGroup") val bloodGroup: String? = null,
        @SerializedName("EmergencyContactPerson") val emergencyContactPerson: String? = null,
        @SerializedName("EmergencyContactNo") val emergencyContactNo: String? = null,
        @SerializedName("EmergencyContactRelation") val emergencyContactRelation: String? = null,
        @SerializedName("TaxationIdentityProof") val taxationIdentityProof: String? = null,
        @SerializedName("TaxationIdentityProofUrl") val taxationIdentityProofUrl: String? = null,
        @SerializedName("AddressProof") val addressProof: String? = null,
        @SerializedName("AddressProofUrl") val addressProofUrl: String? = null,
        @SerializedName("DrivingLicenceProof") val drivingLicenceProof: String? = null,
        @SerializedName("DrivingLicenceProofUrl") val drivingLicenceProofUrl: String? = null,
        @SerializedName("OtherDocunemtTitle") val otherDocunemtTitle: String? = null,
        @SerializedName("OtherDocunemtProof") val otherDocunemtProof: String? = null,
        @SerializedName("OtherDocunemtProofUrl") val otherDocunemtProofUrl: String? = null,
        @SerializedName("EduDoc10th") val eduDoc10th: String? = null,
        @SerializedName("EduDoc10thUrl") val eduDoc10thUrl: String? = null,
        @SerializedName("EduDoc12th") val eduDoc12th: String? = null,
        @SerializedName("EduDoc12thUrl") val eduDoc12thUrl: String? = null,
        @SerializedName("EduDocDiploma") val eduDocDiploma: String? = null,
        @SerializedName("EduDocDiplomaUrl") val eduDocDiplomaUrl: String? = null,
        @SerializedName("EduDocGraduate") val eduDocGraduate: String? = null,
        @SerializedName("EduDocGraduateUrl") val eduDocGraduateUrl: String? = null,
        @SerializedName("EduDocPostGraduate") val eduDocPostGraduate: String? = null,
        @SerializedName("EduDocPostGraduateUrl") val eduDocPostGraduateUrl: String? = null,
        @SerializedName("EduDocHighestQualification") val eduDocHighestQualification: String? = null,
        @SerializedName("EduDocHighestQualificationUrl") val eduDocHighestQualificationUrl: String? = null,
        @SerializedName("EduDocOtherQualificationTitle") val eduDocOtherQualificationTitle: String? = null,
        @SerializedName("EduDocOtherQualification") val eduDocOtherQualification: String? = null,
        @SerializedName("EduDocOtherQualificationUrl") val eduDocOtherQualificationUrl: String? = null,
        @SerializedName("EnableStatus") val enableStatus: Boolean = false
    ) : Parcelable {

        // Reads 48 strings in the order writeToParcel lists them, from userId to
        // eduDocOtherQualificationUrl, then one int for enableStatus. The reads are positional and
        // all but the last are strings, so a field out of order would raise no error; its value
        // would land in a neighbouring field instead, such as name receiving email's text.
        constructor(parcel: Parcel) : this(
            parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
            parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
            parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
            parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
            parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
            parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
            parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
            parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
            parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
            parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt() != 0
        )

        // This string list and the constructor's reads must stay in step: a field added to the
        // class has to be added at the same position in both, or every later string shifts by one.
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            listOf(
                userId, name, email, countryCode, mobileNo, gender, password, dateOfBirth, address, displayAddress,
                displayPermanentAddress, city, state, country, zipCode, defaultPicture, defaultPictureUrl,
                thumbImageUrl, fatherName, motherName, bloodGroup, emergencyContactPerson, emergencyContactNo,
                emergencyContactRelation, taxationIdentityProof, taxationIdentityProofUrl, addressProof,
                addressProofUrl, drivingLicenceProof, drivingLicenceProofUrl, otherDocunemtTitle, otherDocunemtProof,
                otherDocunemtProofUrl, eduDoc10th, eduDoc10thUrl, eduDoc12th, eduDoc12thUrl, eduDocDiploma,
                eduDocDiplomaUrl, eduDocGraduate, eduDocGraduateUrl, eduDocPostGraduate, eduDocPostGraduateUrl,
                eduDocHighestQualification, eduDocHighestQualificationUrl, eduDocOtherQualificationTitle,
                eduDocOtherQualification, eduDocOtherQualificationUrl
            ).forEach { parcel.writeString(it) }
            // The flag goes last as 1 or 0 and comes back through readInt() != 0; writing it
            // anywhere else would make the constructor read it where a string is expected.
            parcel.writeInt(if (enableStatus) 1 else 0)
        }

        // Zero declares that the parcel carries no file descriptors.
        override fun describeContents(): Int = 0

        // Android finds a Parcelable's creator through a static field named CREATOR, which the
        // companion's name provides; createFromParcel passes the parcel to the secondary
        // constructor.
        companion object CREATOR : Parcelable.Creator<ProfileDataList> {
            override fun createFromParcel(parcel: Parcel): ProfileDataList = ProfileDataList(parcel)

            /**
             * Returns an array of nulls of the requested size for the framework to fill, so a size
             * of 3 gives [null, null, null].
             */
            override fun newArray(size: Int): Array<ProfileDataList?> = arrayOfNulls(size)
        }
    }

    /** The Users/AddUpdateUser reply, with the saved profile under Data. */
    data class ProfileData(
        @SerializedName("Data") val profileDataList: ProfileDataList? = null
    ) : Parcelable {

        /**
         * Passing ProfileDataList's class loader lets readParcelable resolve the class that
         * writeParcelable recorded; a null profile written on the other side reads back as null.
         */
        constructor(parcel: Parcel) : this(
            parcel.readParcelable(ProfileDataList::class.java.classLoader)
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The flags pass through unchanged, so the nested profile is written under the same
            // conditions as its wrapper.
            parcel.writeParcelable(profileDataList, flags)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<ProfileData> {
            /**
             * Builds the wrapper through the Parcel constructor, which in turn rebuilds the nested
             * profile through ProfileDataList's CREATOR.
             */
            override fun createFromParcel(parcel: Parcel): ProfileData = ProfileData(parcel)

            override fun newArray(size: Int): Array<ProfileData?> = arrayOfNulls(size)
        }
    }
}

/** The profile model under its top-level name. */
typealias ProfileDataList = Profile.ProfileDataList
