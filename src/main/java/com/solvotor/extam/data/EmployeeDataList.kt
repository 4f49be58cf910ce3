/*
 * Holds an employee's profile, bank details, salary components and document references as read
 * from JSON, and parcels them. The parcel layout is two nullable ints, then sixty-five strings in
 * declaration order from name to eduDocOtherQualificationUrl, then a final resignation flag stored
 * as an int. The uppercase read-only properties only give a few fields second names and hold no
 * state of their own. Salary and deduction amounts are kept as strings, so nothing here computes
 * totals or checks them against one another.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/** One employee of an account: profile, bank details, salary structure and documents. */
data class EmployeeDataList(
    @SerializedName("EmployeeId") val employeeId: Int? = null,
    @SerializedName("UserId") val userId: Int? = null,
    @SerializedName("Name") val name: String? = null,
    @SerializedName("MobileNo") val mobileNo: String? = null,
    @SerializedName("Email") val email: String? = null,
    @SerializedName("Gender") val gender: String? = null,
    @SerializedName("DateOfBirth") val dateOfBirth: String? = null,
    @SerializedName("EmployeeCode") val employeeCode: String? = null,
    @SerializedName("Department") val department: String? = null,
    @SerializedName("Designation") val designation: String? = null,
    @SerializedName("Address") val address: String? = null,
    @SerializedName("City") val city: String? = null,
    @SerializedName("State") val state: String? = null,
    @SerializedName("Country") val country: String? = null,
    @SerializedName("Zipcode") val zipcode: String? = null,
    @SerializedName("DisplayAddress") val displayAddress: String? = null,
    @SerializedName("DisplayPermanentAddress") val displayPermanentAddress: String? = null,
    @SerializedName("ResignedDate") val resignedDate: String? = null,
    @SerializedName("ThumbImageUrl") val thumbImageUrl: String? = null,
    @SerializedName("FatherName") val fatherName: String? = null,
    @SerializedName("MotherName") val motherName: String? = null,
    @SerializedName("BloodGroup") val bloodGroup: String? = null,
    @SerializedName("EmergencyContactPerson") val emergencyContactPerson: String? = null,
    @SerializedName("EmergencyContactNo") val emergencyContactNo: String? = null,
    @SerializedName("EmergencyContactRelation") val emergencyContactRelation: String? = null,
    @SerializedName("AccountHolderName") val accountHolderName: String? = null,
    @SerializedName("AccountNo") val accountNo: String? = null,
    @SerializedName("BankName") val bankName: String? = null,
    @SerializedName("IFSCCode") val IFSCCode: String? = null,
    @SerializedName("BasicSalary") val basicSalary: String? = null,
    @SerializedName("InLieuOfPF") val inLieuOfPF: String? = null,
    @SerializedName("HRA") val hra: String? = null,
    @SerializedName("ConveyanceAllowance") val conveyanceAllowance: String? = null,
    @SerializedName("SpecialAllowance") val specialAllowance: String? = null,
    @SerializedName("MedicalAllowance") val medicalAllowance: String? = null,
    @SerializedName("GrossSalary") val grossSalary: String? = null,
    @SerializedName("TDS") val tds: String? = null,
    @SerializedName("PF") val pf: String? = null,
    @SerializedName("ESIC") val esic: String? = null,
    @SerializedName("OtherDeducation") val otherDeducation: String? = null,
    @SerializedName("TotalDeducation") val totalDeducation: String? = null,
    @SerializedName("NetPay") val netPay: String? = null,
    @SerializedName("DueAdvanceSalary") val dueAdvanceSalary: String? = null,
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
    @SerializedName("IsResigned") val isResigned: Boolean = false
) : Parcelable {

    // HRA, TDS, ESIC and PF need no JvmName: their getters compile to getHRA, getTDS, getESIC and
    // getPF, which differ from getHra, getTds, getEsic and getPf of the lowercase fields.
    val HRA: String? get() = hra
    val TDS: String? get() = tds
    val ESIC: String? get() = esic
    val PF: String? get() = pf
    // accountHolderName and AccountHolderName would both compile to getAccountHolderName, so
    // JvmName renames the uppercase one to getAccountHolderNameUpper; AccountNo and BankName are
    // handled the same way.
    val AccountHolderName: String? @JvmName("getAccountHolderNameUpper") get() = accountHolderName
    val AccountNo: String? @JvmName("getAccountNoUpper") get() = accountNo
    val BankName: String? @JvmName("getBankNameUpper") get() = bankName

    // Reads in the order writeToParcel writes. The two ids come first through readValue so a null
    // id survives, then the sixty-five strings, then the flag, where any non-zero int means true.
    // For example, accountNo is the 25th string and IFSCCode the 27th on both sides; a field added
    // to one list but not the other shifts every later value into the wrong property.
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as Int?, parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readInt() != 0
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeValue tags each id with its type, so a null employeeId or userId is written and
        // read back as null.
        listOf(employeeId, userId).forEach { parcel.writeValue(it) }
        // This list must keep the same order as the constructor's parameters from name onward,
        // because the Parcel constructor passes its reads to them by position.
        listOf(
            name, mobileNo, email, gender, dateOfBirth, employeeCode, department, designation, address, city, state,
            country, zipcode, displayAddress, displayPermanentAddress, resignedDate, thumbImageUrl, fatherName,
            motherName, bloodGroup, emergencyContactPerson, emergencyContactNo, emergencyContactRelation,
            accountHolderName, accountNo, bankName, IFSCCode, basicSalary, inLieuOfPF, hra, conveyanceAllowance,
            specialAllowance, medicalAllowance, grossSalary, tds, pf, esic, otherDeducation, totalDeducation, netPay,
            dueAdvanceSalary, taxationIdentityProof, taxationIdentityProofUrl, addressProof, addressProofUrl,
            drivingLicenceProof, drivingLicenceProofUrl, otherDocunemtTitle, otherDocunemtProof,
            otherDocunemtProofUrl, eduDoc10th, eduDoc10thUrl, eduDoc12th, eduDoc12thUrl, eduDocDiploma,
            eduDocDiplomaUrl, eduDocGraduate, eduDocGraduateUrl, eduDocPostGraduate, eduDocPostGraduateUrl,
            eduDocHighestQualification, eduDocHighestQualificationUrl, eduDocOtherQualificationTitle,
            eduDocOtherQualification, eduDocOtherQualificationUrl
        ).forEach { parcel.writeString(it) }
        // The flag goes last, as 1 or 0, matching the single readInt at the end of the Parcel
        // constructor.
        parcel.writeInt(if (isResigned) 1 else 0)
    }

    // 0 declares that the parcel holds no file descriptors.
    override fun describeContents(): Int = 0

    // The companion must be named CREATOR for Android to rebuild instances from a Parcel.
    companion object CREATOR : Parcelable.Creator<EmployeeDataList> {
        override fun createFromParcel(parcel: Parcel): EmployeeDataList = EmployeeDataList(parcel)

        /**
         * Returns a null-filled array of the requested size.
         */
        override fun newArray(size: Int): Array<EmployeeDataList?> = arrayOfNulls(size)
    }
}
