/*
 * Maps a salary or advance payment from JSON and moves it, with the nested employee record,
 * through an Android Parcel. The fields mix four kinds: nullable Int and Double written with
 * writeValue, strings with writeString, one flag as an int, and the employee with writeParcelable.
 * writeToParcel interleaves these in groups that the Parcel constructor must read in the very same
 * sequence. Most salary components are strings while grossSalary and totalDeducation are Double?,
 * so each field needs its matching read call.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/** One salary or advance paid to an employee, with that month's salary structure. */
data class SalaryDataList(
    @SerializedName("SalaryId") val salaryId: Int? = null,
    @SerializedName("EmployeeId") val employeeId: Int? = null,
    @SerializedName("SalaryYear") val salaryYear: Int? = null,
    @SerializedName("SalaryMonth") val salaryMonth: Int? = null,
    @SerializedName("PaymentMode") val paymentMode: Int? = null,
    @SerializedName("BankId") val bankId: Int? = null,
    @SerializedName("SalaryDate") val salaryDate: String? = null,
    @SerializedName("SalaryMonthName") val salaryMonthName: String? = null,
    @SerializedName("DisplayPaymentMode") val displayPaymentMode: String? = null,
    @SerializedName("Remarks") val remarks: String? = null,
    @SerializedName("WorkingDays") val workingDays: Int? = null,
    @SerializedName("PaidLeaveDays") val paidLeaveDays: Int? = null,
    @SerializedName("BasicSalary") val basicSalary: String? = null,
    @SerializedName("InLieuOfPF") val inLieuOfPF: String? = null,
    @SerializedName("HRA") val HRA: String? = null,
    @SerializedName("ConveyanceAllowance") val conveyanceAllowance: String? = null,
    @SerializedName("SpecialAllowance") val specialAllowance: String? = null,
    @SerializedName("MedicalAllowance") val medicalAllowance: String? = null,
    @SerializedName("GrossSalary") val grossSalary: Double? = null,
    @SerializedName("TDS") val TDS: String? = null,
    @SerializedName("PF") val PF: String? = null,
    @SerializedName("ESIC") val ESIC: String? = null,
    @SerializedName("OtherDeducation") val otherDeducation: String? = null,
    @SerializedName("TotalDeducation") val totalDeducation: Double? = null,
    @SerializedName("SalaryAfterDeducation") val salaryAfterDeducation: String? = null,
    @SerializedName("NetPay") val netPay: String? = null,
    @SerializedName("AdvanceSalaryDeducation") val advanceSalaryDeducation: Int? = null,
    @SerializedName("DueAdvanceSalary") val dueAdvanceSalary: Int? = null,
    @SerializedName("IsAdvanceSalary") val isAdvanceSalary: Boolean = false,
    @SerializedName("Employee") val employee: EmployeeDataList? = null
) : Parcelable {

    // The reads follow writeToParcel group by group: six Int? values from salaryId to bankId, four
    // strings, two day counts, six component strings, grossSalary, four deduction strings,
    // totalDeducation, two strings, two advance amounts, the flag and the employee. A Double? read
    // needs the cast to Double? just as the Int? reads need Int?, since readValue returns Any?.
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as Int?, parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readValue(Int::class.java.classLoader) as Int?, parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readValue(Int::class.java.classLoader) as Int?, parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as Int?, parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readValue(Double::class.java.classLoader) as Double?, parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readValue(Double::class.java.classLoader) as Double?, parcel.readString(), parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as Int?, parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readInt() != 0, parcel.readParcelable(EmployeeDataList::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        listOf(salaryId, employeeId, salaryYear, salaryMonth, paymentMode, bankId).forEach { parcel.writeValue(it) }
        listOf(salaryDate, salaryMonthName, displayPaymentMode, remarks).forEach { parcel.writeString(it) }
        listOf(workingDays, paidLeaveDays).forEach { parcel.writeValue(it) }
        listOf(
            basicSalary, inLieuOfPF, HRA, conveyanceAllowance, specialAllowance, medicalAllowance
        ).forEach { parcel.writeString(it) }
        // grossSalary sits between medicalAllowance and TDS in both directions; moving it on only
        // one side would misalign every later read.
        parcel.writeValue(grossSalary)
        listOf(TDS, PF, ESIC, otherDeducation).forEach { parcel.writeString(it) }
        parcel.writeValue(totalDeducation)
        listOf(salaryAfterDeducation, netPay).forEach { parcel.writeString(it) }
        // writeValue keeps a null advanceSalaryDeducation or dueAdvanceSalary as null, while an
        // amount such as 500 is written with its Integer type tag and read back by readValue as
        // 500.
        listOf(advanceSalaryDeducation, dueAdvanceSalary).forEach { parcel.writeValue(it) }
        parcel.writeInt(if (isAdvanceSalary) 1 else 0)
        // The employee goes last and is read back through EmployeeDataList's class loader.
        parcel.writeParcelable(employee, flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<SalaryDataList> {
        override fun createFromParcel(parcel: Parcel): SalaryDataList = SalaryDataList(parcel)

        override fun newArray(size: Int): Array<SalaryDataList?> = arrayOfNulls(size)
    }
}
