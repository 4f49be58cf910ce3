/*
 * Collects a mobile number together with a country dialling prefix, checks the number's length
 * against per-country limits read from a bundled JSON asset, and asks the user to confirm before
 * passing both values to the OTP screen. onViewCreated must run first, because it loads the shared
 * preferences, the progress dialog and the country table, and it registers the fragment as the
 * Continue button's listener. The picker's change listener and onClick share strCountry. The
 * listener keeps it up to date, and onClick reads it for the dialog text and the navigation
 * bundle.
 */
package com.solvotor.extam.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.solvotor.extam.R
import com.solvotor.extam.data.CountryNumbers
import com.solvotor.extam.ui.LoginActivity
import com.solvotor.extam.utils.Utils
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.hbb20.CountryCodePicker

/**
 * The fragment is its own click listener, so onClick sorts taps by view id and only reacts to
 * btnContinue.
 */
class NumberFragment : Fragment(), View.OnClickListener {

    val TAG: String = NumberFragment::class.java.simpleName

    private lateinit var sharedPreferences: SharedPreferences

    private lateinit var progressDialog: Dialog

    private var countryNumbersList: CountryNumbers? = null

    /**
     * Kept with a leading "+" and left at "+91" until the picker reports a change, so a number
     * confirmed before any change is sent with "+91".
     */
    private var strCountry = "+91"


    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_number, container, false)
    }

    private val REQUEST_PERMISSION_CODE = 111

    @SuppressLint("CommitPrefEdits")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as LoginActivity).supportActionBar!!.show()
        (activity as LoginActivity).supportActionBar?.title = getString(R.string.welcome)

        // Reads the app's private "USER_DATA" store, which OrderDetailsFragment also reads.
        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(activity!!)

        // Rebuilds the prefix from the picker's numeric code on every change, so selecting code 44
        // stores "+44".
        requireView().findViewById<CountryCodePicker>(R.id.countryPicker)
            .setOnCountryChangeListener {
                strCountry =
                    "+" + requireView().findViewById<CountryCodePicker>(R.id.countryPicker).selectedCountryCode
            }


        // Parses the bundled country.json asset with Gson. Its sheet1 list gives each country code
        // a minimum and maximum digit count, which onClick uses to validate the number.
        val mJson =
            Utils().assetsJsonFile("country.json", activity!!)
        countryNumbersList = Gson().fromJson(mJson, CountryNumbers::class.java)

        requireView().findViewById<MaterialButton>(R.id.btnContinue).setOnClickListener(this)
    }

    @SuppressLint("CheckResult")
    override fun onClick(v: View) {

        when (v.id) {
            R.id.btnContinue -> {

                Log.e(
                    TAG,
                    "onClick: $strCountry " + "${requireView().findViewById<TextInputEditText>(R.id.etPhoneNumber).text}"
                )

                // First entry whose country code matches the picker selection
                val position = countryNumbersList!!.sheet1.indexOfFirst {
                    it.countryCode == requireView().findViewById<CountryCodePicker>(R.id.countryPicker).selectedCountryCode
                }


                Log.e(
                    TAG,
                    "    " + "${
                        requireView().findViewById<TextInputEditText>(R.id.etPhoneNumber).text!!.length
                    }" + "  " + "${countryNumbersList!!.sheet1[position].minimumNumbers}" + "     " +
                            "${countryNumbersList!!.sheet1[position].maximumNumbers}")
                // The empty check comes first, so a blank field gets its own message instead of
                // failing the length range.
                if (TextUtils.isEmpty(requireView().findViewById<TextInputEditText>(R.id.etPhoneNumber).text)) {
                    Toast.makeText(activity, "Please enter Phone number.",
                        Toast.LENGTH_SHORT).show()
                } else if (!(
                        requireView().findViewById<TextInputEditText>(R.id.etPhoneNumber).text!!.length
                     >= countryNumbersList!!.sheet1[position].minimumNumbers &&
                        requireView().findViewById<TextInputEditText>(R.id.etPhoneNumber).text!!.length
                     <= countryNumbersList!!.sheet1[position].maximumNumbers)
                ) {
                    // The allowed range includes both limits. With a minimum and maximum of 10,
                    // nine digits reach this toast and exactly ten digits pass on to confirmation.
                    Toast.makeText(activity, "Please check your Phone number.",
                        Toast.LENGTH_SHORT).show()
                } else {
                    Utils().hideSoftKeyboard()
                    // The dialog cannot be cancelled, so the user has to tap YES or NO. The
                    // message joins the prefix and the number, for example "+91-9876543210".
                    MaterialAlertDialogBuilder(requireActivity())
                        .setTitle("Confirm?")
                        .setMessage(
                            "Are you sure you want to continue with " + "$strCountry" + "-" + "${
                                requireView().findViewById<TextInputEditText>(R.id.etPhoneNumber).text
                            }" + " mobile number?"
                        )
                        .setPositiveButton(
                            "YES"
                        ) { di, i ->
                            di.dismiss()
                            // Navigation only happens when a network is available. Otherwise the
                            // user stays on this screen with a no-internet toast.
                            if (Utils().verifyAvailableNetwork(activity!!)) {
                                // The prefix and the raw typed number travel as the "country" and
                                // "phoneNumber" arguments. Any screen that reads them has to use
                                // these exact keys.
                                val bundle = Bundle()
                                bundle.putString("country", strCountry)
                                bundle.putString(
                                    "phoneNumber",
                                    requireView().findViewById<TextInputEditText>(R.id.etPhoneNumber).text.toString()
                                )

                                findNavController().navigate(R.id.action_numberFragment_to_otpFragment,
                                    bundle)
                            } else {
                                // Dismisses the shared progress dialog before the no-internet
                                // toast is shown.
                                progressDialog.dismiss()
                                Toast.makeText(activity, getString(R.string.no_internet),
                                    Toast.LENGTH_SHORT).show()
                            }
                        }
                        .setNegativeButton("NO") { di, i ->
                            di.dismiss()
                        }
                        .setCancelable(false)
                        .show()
                }

            }

        }

    }


}
