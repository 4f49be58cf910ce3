/*
 * Runs the phone sign-in step that follows number entry. It asks Firebase to text a code to the
 * country code plus number from the fragment arguments, collects the code typed or pasted into six
 * fields, and signs in with it. Control runs onResume, then sendVerificationCode, then the
 * callbacks built by verifyCallbacks. Either automatic verification or the Verify button then
 * leads to signInWithPhoneAuthCredential, a fresh Firebase ID token, the verifyOtp POST to the
 * backend, saveUserDetail and goToMain. The token field must be set by onCodeSent before a typed
 * code can be checked, and progressDialog is dismissed on every failure path or before navigation.
 */
package com.solvotor.extam.fragment

import com.solvotor.extam.request.VolleyRequestService
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.data.LoginUser
import com.solvotor.extam.ui.LoginActivity
import com.solvotor.extam.ui.NewUserActivity
import com.solvotor.extam.ui.SuccessActivity
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.FirebaseException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.auth.PhoneAuthProvider.ForceResendingToken
import com.google.firebase.auth.PhoneAuthProvider.OnVerificationStateChangedCallbacks
import com.google.gson.Gson

import java.util.HashMap
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * Serves as the click handler for both the resend link and the Verify button, and must be hosted
 * by a LoginActivity, whose action bar it shows and retitles.
 */
class CodeFragment : Fragment(), View.OnClickListener {
    val TAG = "CodeFragment"
    /**
     * Rebuilt by verifyCallbacks before every verifyPhoneNumber call; being lateinit, it must not
     * be read before the first sendVerificationCode.
     */
    private lateinit var callbacks: OnVerificationStateChangedCallbacks
    /**
     * Default prefix that onViewCreated always replaces with the "country" argument; it is joined
     * to strPhoneNumber with no separator for the SMS request.
     */
    private var strCountry = "+91"
    private var strPhoneNumber = ""
    private lateinit var progressDialog: Dialog
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Assigned in onViewCreated and used by signInWithPhoneAuthCredential both to sign in and to
     * read the current user afterwards.
     */
    lateinit var firebaseAuth: FirebaseAuth
    /**
     * Set after a successful sign-in from the refreshed ID token and the user's uid, then stored
     * by saveUserDetail under FIREBASE_TOKEN and FIREBASE_ID.
     */
    var strTokenId = ""
    var strCurrentUserId = ""
    private var verificationId = ""
    /**
     * Holds the verification id string delivered to onCodeSent. It is the id used to build the
     * credential in authenticate and the AuthenticationToken sent to the backend. It stays empty
     * until the first code is sent, which blocks the manual Verify path in onClick.
     */
    private var token = ""
    /**
     * Concatenation of the six fields, rebuilt by addCode on every text change; null only before
     * the first edit.
     */
    private var verificationCode: String? = null
    /**
     * Null on the first request, so Firebase sends a normal code; after onCodeSent it holds the
     * token that lets a resend continue the same session.
     */
    private var resendToken: ForceResendingToken? = null
    /**
     * Guards onResume so that coming back to the screen sends no second SMS; only the resend link
     * requests again.
     */
    private var isCodeRequested = false

    /**
     * isLongPress marks a long press on the first field, the only way into the paste handling;
     * isPaste stops the spread from running again while it writes the fields itself.
     */
    private var isLongPress = false
    private var isPaste = false
    private var clipboardManager: ClipboardManager? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_code, container, false)
    }

    /**
     * Wires the six code fields. Each text change rebuilds the code and moves focus forward, each
     * delete on an empty field moves focus back, and the first field can also spread a pasted
     * six-character code.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity!! as LoginActivity).supportActionBar!!.show()
        (activity!! as LoginActivity).supportActionBar?.title = getString(R.string.verify_code)
        // USER_DATA is the preferences file that saveUserDetail later fills with the login result.
        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)!!
        progressDialog = Utils.progressDialog(activity!!)
        strCountry = arguments!!.getString("country").toString()
        strPhoneNumber = arguments!!.getString("phoneNumber").toString()
        Log.e(TAG, "onViewCreated: $strCountry      $strPhoneNumber")

        firebaseAuth = FirebaseAuth.getInstance()
        // For country "+91" and number "12345", the header reads the verification text followed by
        // " +91-12345".
        requireView().findViewById<TextView>(R.id.tvHeaderText)
                .setText(getString(R.string.verification_text) + " " + strCountry + "-" + strPhoneNumber)

        clipboardManager = activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Returning false lets the normal long-press menu, with its paste option, still open; the
        // flag only arms the paste check in the watcher below.
        requireView().findViewById<TextInputEditText>(R.id.et1).setOnLongClickListener {
            isLongPress = true
            isPaste = false
            false
        }
        requireView().findViewById<TextInputEditText>(R.id.et1).addTextChangedListener(object :
                TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The code is rebuilt before the empty check, so clearing a field also shortens
                // verificationCode.
                addCode()
                // A field that was just emptied keeps focus, so deleting never jumps forward.
                if (s == null || s.isEmpty()) return
                requireView().findViewById<TextInputEditText>(R.id.et2).requestFocus()
                if (isLongPress) {
                    // A six-character clipboard text is spread over the six code fields
                    if ((clipboardManager?.primaryClip?.itemCount ?: 0) > 0) {
                        // The spread only runs once the first field holds something, that is,
                        // after the paste has landed in et1.
                        if (requireView().findViewById<TextInputEditText>(R.id.et1).text!!
                                        .trim().isNotEmpty()
                        ) {
                            val item = clipboardManager!!.primaryClip!!.getItemAt(0)
                            val pasteData = item.text.toString()
                            // The whole clip must be exactly six characters; anything else stays
                            // as typed input. Both flags change before any write, because setting
                            // et1 below fires this same watcher again, and the nested call must
                            // skip the spread.
                            if (pasteData.length == 6 && !isPaste) {
                                isPaste = true
                                isLongPress = false
                                // Each field gets one character in order, so "123456" puts 1 in
                                // et1 through 6 in et6. Every write fires that field's watcher, so
                                // addCode ends up holding the full code.
                                requireView().findViewById<TextInputEditText>(R.id.et1)
                                        .text = Editable.Factory.getInstance()
                                        .newEditable(pasteData[0].toString())
                                requireView().findViewById<TextInputEditText>(R.id.et2)
                                        .text = Editable.Factory.getInstance()
                                        .newEditable(pasteData[1].toString())
                                requireView().findViewById<TextInputEditText>(R.id.et3)
                                        .text = Editable.Factory.getInstance()
                                        .newEditable(pasteData[2].toString())
                                requireView().findViewById<TextInputEditText>(R.id.et4)
                                        .text = Editable.Factory.getInstance()
                                        .newEditable(pasteData[3].toString())
                                requireView().findViewById<TextInputEditText>(R.id.et5)
                                        .text = Editable.Factory.getInstance()
                                        .newEditable(pasteData[4].toString())
                                requireView().findViewById<TextInputEditText>(R.id.et6)
                                        .text = Editable.Factory.getInstance()
                                        .newEditable(pasteData[5].toString())
                                // Focus ends on the last field, overriding the forward focus moves
                                // that the other watchers made during the writes.
                                requireView().findViewById<TextInputEditText>(R.id.et6).requestFocus()
                            }
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        requireView().findViewById<TextInputEditText>(R.id.et2).addTextChangedListener(object :
                TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                addCode()
                if (s == null || s.isEmpty()) return
                requireView().findViewById<TextInputEditText>(R.id.et3).requestFocus()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        requireView().findViewById<TextInputEditText>(R.id.et3).addTextChangedListener(object :
                TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                addCode()
                if (s == null || s.isEmpty()) return
                requireView().findViewById<TextInputEditText>(R.id.et4).requestFocus()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        requireView().findViewById<TextInputEditText>(R.id.et4).addTextChangedListener(object :
                TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                addCode()
                if (s == null || s.isEmpty()) return
                requireView().findViewById<TextInputEditText>(R.id.et5).requestFocus()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        requireView().findViewById<TextInputEditText>(R.id.et5).addTextChangedListener(object :
                TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                addCode()
                if (s == null || s.isEmpty()) return
                requireView().findViewById<TextInputEditText>(R.id.et6).requestFocus()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        requireView().findViewById<TextInputEditText>(R.id.et6).addTextChangedListener(object :
            TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The last field has no next field to focus, so its watcher only rebuilds the
                // code.
                addCode()

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {


            }
        })
        // Backspace on an empty field moves focus to the previous one, letting the user walk back
        // through the code. Acting only on ACTION_UP moves focus once per press, and returning
        // false leaves the key to normal handling.
        requireView().findViewById<TextInputEditText>(R.id.et2).setOnKeyListener { _, _, event ->
            if (KeyEvent.KEYCODE_DEL == event.keyCode) if (event.action == KeyEvent.ACTION_UP) {
                if (requireView().findViewById<TextInputEditText>(R.id.et2)?.text!!.trim().isEmpty()) {
                    requireView().findViewById<TextInputEditText>(R.id.et1)?.requestFocus()
                }
            }
            false
        }
        requireView().findViewById<TextInputEditText>(R.id.et3).setOnKeyListener { _, _, event ->
            if (KeyEvent.KEYCODE_DEL == event.keyCode) if (event.action == KeyEvent.ACTION_UP) {
                if (requireView().findViewById<TextInputEditText>(R.id.et3)?.text!!.trim().isEmpty()) {
                    requireView().findViewById<TextInputEditText>(R.id.et2)?.requestFocus()
                }
            }
            false
        }
        requireView().findViewById<TextInputEditText>(R.id.et4).setOnKeyListener { _, _, event ->
            if (KeyEvent.KEYCODE_DEL == event.keyCode) if (event.action == KeyEvent.ACTION_UP) {
                if (requireView().findViewById<TextInputEditText>(R.id.et4)?.text!!.trim().isEmpty()) {
                    requireView().findViewById<TextInputEditText>(R.id.et3)?.requestFocus()
                }
            }
            false
        }
        requireView().findViewById<TextInputEditText>(R.id.et5).setOnKeyListener { _, _, event ->
            if (KeyEvent.KEYCODE_DEL == event.keyCode) if (event.action == KeyEvent.ACTION_UP) {
                if (requireView().findViewById<TextInputEditText>(R.id.et5)?.text!!.trim().isEmpty()) {
                    requireView().findViewById<TextInputEditText>(R.id.et4)?.requestFocus()
                }
            }
            false
        }
        // The same backward step for the last field; et1 gets no key listener because no field
        // comes before it.
        requireView().findViewById<TextInputEditText>(R.id.et6).setOnKeyListener { _, _, event ->
            if (KeyEvent.KEYCODE_DEL == event.keyCode) if (event.action == KeyEvent.ACTION_UP) {
                if (requireView().findViewById<TextInputEditText>(R.id.et6)?.text!!.trim().isEmpty()) {
                    requireView().findViewById<TextInputEditText>(R.id.et5)?.requestFocus()
                }
            }
            false
        }
        // Both views route to onClick, which tells them apart by id.
        requireView().findViewById<TextView>(R.id.tvResend).setOnClickListener(this)
        requireView().findViewById<MaterialButton>(R.id.btnVerify).setOnClickListener(this)
    }

    /**
     * Joins the trimmed text of all six fields in order, and empty fields add nothing. For
     * example, "1", "2", "", "4", "5", "6" yields "12456", which onClick rejects as shorter than
     * six.
     */
    private fun addCode() {
        verificationCode = requireView().findViewById<TextInputEditText>(R.id.et1).text!!.trim()
                .toString() +
                requireView().findViewById<TextInputEditText>(R.id.et2).text!!.trim().toString() +
                requireView().findViewById<TextInputEditText>(R.id.et3).text!!.trim().toString() +
                requireView().findViewById<TextInputEditText>(R.id.et4).text!!.trim().toString() +
                requireView().findViewById<TextInputEditText>(R.id.et5).text!!.trim().toString() +
                requireView().findViewById<TextInputEditText>(R.id.et6).text!!.trim().toString()
    }

    override fun onResume() {
        super.onResume()
        // onResume runs every time the fragment becomes visible again; the flag limits the
        // automatic send to the first time.
        if (!isCodeRequested) {
            isCodeRequested = true
            sendVerificationCode()
        }
    }

    override fun onClick(v: View?) {
        val id = v!!.id
        // A resend needs no typed code; the success toast is shown before the request starts, and
        // the countdown restarts inside sendVerificationCode.
        if (id == R.id.tvResend) {
            Utils().hideSoftKeyboard()
            if (Utils().verifyAvailableNetwork((activity!!))) {
                Toast.makeText(activity!!, "Code resent successfully.", Toast.LENGTH_SHORT).show()
                sendVerificationCode()
            } else {
                progressDialog.dismiss()
                Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        } else {
            if (id == R.id.btnVerify) {
                Log.e(TAG, "onClick: verify")
                // Checks run in order: nothing typed, fewer than six characters, no network, then
                // no verification id yet. Only after all four pass is the credential built.
                if (verificationCode.isNullOrEmpty()) {
                    Toast.makeText(activity!!, "Please enter Code", Toast.LENGTH_SHORT).show()
                } else if (verificationCode!!.length < 6) {
                    Toast.makeText(activity!!, "Otp must be 6 digits.", Toast.LENGTH_SHORT).show()
                } else {
                    Utils().hideSoftKeyboard()
                    if (Utils().verifyAvailableNetwork(activity!!)) {
                        // token is empty until onCodeSent fires, so a code typed before Firebase
                        // acknowledges the request cannot be checked.
                        if (token.isEmpty()) {
                            Toast.makeText(
                                activity!!,
                                "Unable to login, Please try after some time",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            // The dialog stays up through sign-in, the token refresh and the
                            // backend call; each failing step, or goToMain, dismisses it.
                            progressDialog.show()
                            authenticate()
                        }
                    } else {
                        progressDialog.dismiss()
                        Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Hides the resend link and its text until the 30-second countdown ends, builds fresh
     * callbacks, then asks Firebase to text strCountry plus strPhoneNumber with a 60-second
     * timeout. For example, "+91" and "12345" give "+9112345". Passing resendToken turns a repeat
     * call into a resend once a first code was sent.
     */
    private fun sendVerificationCode() {
        progressDialog.show()
        requireView().findViewById<TextView>(R.id.tvText).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvResend).visibility = View.GONE
        startTimer()
        // callbacks must be assigned here, before verifyPhoneNumber reads it on the next line.
        verifyCallbacks()
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                strCountry + strPhoneNumber,
                60,
                TimeUnit.SECONDS,
                activity!!,
                callbacks,
                resendToken
        )
    }

    /**
     * Counts down 30 seconds in one-second ticks. time starts at 30 and drops before each display,
     * so the first tick shows "00:29 Sec".
     */
    private fun startTimer() {
        requireView().findViewById<TextView>(R.id.tvTimer).visibility = View.VISIBLE
        var time = 30
        object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                time--
                if (view?.findViewById<TextView>(R.id.tvTimer) != null)
                    requireView().findViewById<TextView>(R.id.tvTimer)
                            .text = "00:$time Sec"
            }

            /**
             * The resend link becomes visible only here, so it can be tapped only after each
             * countdown ends.
             */
            override fun onFinish() {
                if (view?.findViewById<TextView>(R.id.tvTimer) != null) {
                    requireView().findViewById<TextView>(R.id.tvText).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvResend).visibility =
                            View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvTimer).visibility = View.GONE
                }
            }

        }.start()
    }

    private fun verifyCallbacks() {
        // onVerificationCompleted fires when Firebase confirms the number without typed input, and
        // it signs in straight away. onVerificationFailed only reports the error. onCodeSent
        // stores what manual entry and resending need.
        callbacks = object : OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(phoneAuthCredential: PhoneAuthCredential) {
                progressDialog.dismiss()
                Toast.makeText(activity!!, "Verified device", Toast.LENGTH_LONG).show()
                Log.e(TAG, "onVerificationCompleted: $phoneAuthCredential}")
                signInWithPhoneAuthCredential(phoneAuthCredential)
            }

            override fun onVerificationFailed(e: FirebaseException) {
                progressDialog.dismiss()
                Toast.makeText(activity!!, e.message, Toast.LENGTH_LONG).show()
                Log.e(TAG, "onVerificationFailed: " + e.message)
            }

            override fun onCodeSent(
                    s: String,
                    forceResendingToken: ForceResendingToken
            ) {
                super.onCodeSent(s, forceResendingToken)
                Log.e(TAG, "onCodeSent: $forceResendingToken")
                // s is the verification id, and storing it in token opens the Verify button path.
                token = s
                verificationId = forceResendingToken.toString()
                // Kept for the next sendVerificationCode, so the resend link continues this
                // session.
                resendToken = forceResendingToken
                progressDialog.dismiss()
            }
        }
    }

    private fun authenticate() {
        // Pairs the stored verification id with the typed code; verificationCode is non-null here
        // because onClick checked it first.
        val phoneAuthCredential = PhoneAuthProvider.getCredential(token, verificationCode!!)
        signInWithPhoneAuthCredential(phoneAuthCredential)
    }

    /**
     * Shared by automatic and manual verification. On success it forces a fresh ID token with
     * getIdToken(true), records the token and the uid, then calls verifyOtp. A
     * FirebaseAuthInvalidCredentialsException shows "Invalid Code", and any other failure shows
     * the exception message.
     */
    private fun signInWithPhoneAuthCredential(phoneAuthCredential: PhoneAuthCredential) {
        firebaseAuth.signInWithCredential(phoneAuthCredential)
            .addOnCompleteListener(activity!!) { task: Task<AuthResult> ->
                if (task.isSuccessful) {
                    Log.e(TAG, "signInWithPhoneAuthCredential: $task")
                    task.result?.user
                    firebaseAuth.currentUser!!.getIdToken(true)
                        .addOnSuccessListener { result: GetTokenResult ->
                            strTokenId = result.token.toString()
                            strCurrentUserId = firebaseAuth.currentUser!!.uid
                            verifyOtp()
                        }
                        .addOnFailureListener { e ->
                            progressDialog.dismiss()
                            // activity?.let skips the toast if the fragment has been detached by
                            // the time the token request fails.
                            activity?.let { Toast.makeText(it, e.message, Toast.LENGTH_SHORT).show() }
                        }
                } else {
                    progressDialog.dismiss()
                    if (task.exception is FirebaseAuthInvalidCredentialsException) {
                        Toast.makeText(activity!!, "Invalid Code", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(activity!!, task.exception?.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }
    }

    /**
     * Registers the phone login with the backend. It posts the country code, the number, the
     * Firebase verification id as AuthenticationToken, and time-zone and offset values from Utils.
     * A reply with IsSuccess true is parsed into LoginUser with Gson and saved; otherwise the
     * reply's Message is shown.
     */
    internal fun verifyOtp() {
        val map = HashMap<String, Any>()
        map["CountryCode"] = strCountry
        map["MobileNo"] = strPhoneNumber
        map["AuthenticationToken"] = token
        map["AuthenticationUsing"] = "Firebase"
        map["TimeZoneName"] = Utils().getTimeZoneName()
        map["UTC"] = Utils().getUtc()
        map["GMT"] = Utils().getGmt()
        map["BaseUTCOffsetSec"] = Utils().getUtcOffsetSec()
        map["BaseGMTOffsetSec"] = Utils().getGmtOffsetSec()

        // The map becomes the JSON request body.
        val parameter = JSONObject(map)
        Log.e(TAG, "verifyOtp: sending request")
        // Create the volley object with the relavant parameters
        val url = "${VolleyRequestService.BASE_URL}users/AppLoginWithMobileNo"
        val request = JsonObjectRequest(Request.Method.POST, url, parameter, Response.Listener { response ->
            Log.e(TAG, "verifyOtp: response received")
            val res = response.toString()
            val responseJson = JSONObject(res)
            if (responseJson.getBoolean("IsSuccess")) {
                val loginUser = Gson().fromJson(res, LoginUser::class.java)
                saveUserDetail(loginUser)
            } else {
                progressDialog.dismiss()
                Toast.makeText(activity!!, responseJson.getString("Message"), Toast.LENGTH_LONG).show()
            }
        }, Response.ErrorListener { error ->
            Log.e(TAG, "verifyOtp: $error")
            progressDialog.dismiss()
            activity?.let { Toast.makeText(it, "Volley error: $error", Toast.LENGTH_LONG).show() }
        })

        // Waits up to 10 seconds and makes no retries, so a slow server reaches the error listener
        // after a single attempt.
        request.setRetryPolicy(DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))

        // The request joins the shared queue from VolleySingleton, and its result arrives through
        // the listeners above.
        VolleySingleton.getInstance(activity!!).addToRequestQueue(request)

    }

    /**
     * Writes the verification id, the Firebase token and uid, and each loginUserData field to
     * USER_DATA, plus fixed starting values for DECIMAL_DIGITS and LOCATION. It then continues to
     * goToMain. Both loginUser and its loginUserData must be non-null.
     */
    private fun saveUserDetail(loginUser: LoginUser?) {
        val editor = sharedPreferences.edit()
        editor.putString("AUTHENTICATION_TOKEN", token)
        editor.putString("FIREBASE_TOKEN", strTokenId)
        editor.putString("FIREBASE_ID", strCurrentUserId)
        editor.putString("USER_ID", loginUser!!.loginUserData!!.userId.toString())
        editor.putString("COUNTRY_CODE", loginUser.loginUserData!!.countryCode)
        editor.putString("MOBILE_NO", loginUser.loginUserData!!.mobileNo)
        editor.putString("TOKEN", loginUser.loginUserData!!.token)
        editor.putString("NAME", loginUser.loginUserData!!.name)
        editor.putString("EMAIL", loginUser.loginUserData!!.email)
        editor.putString("GENDER", loginUser.loginUserData!!.gender)
        editor.putString("DEFAULT_PICTURE", loginUser.loginUserData!!.defaultPicture)
        editor.putString("DEFAULT_PICTURE_URL", loginUser.loginUserData!!.defaultPictureUrl)
        editor.putString("STATUS", loginUser.loginUserData!!.status.toString())
        editor.putString("DECIMAL_DIGITS", "0")
        editor.putString("LOCATION", "OFF")
        // COUNT is "1" only when name, email and gender are all non-null; a user with any of them
        // missing gets "0".
        if (loginUser.loginUserData!!.name != null && loginUser.loginUserData!!.email != null && loginUser.loginUserData!!.gender != null) {
            editor.putString("COUNT", "1")
        } else {
            editor.putString("COUNT", "0")
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the values are readable before goToMain opens the next screen.
        editor.apply()
        goToMain(loginUser)
    }

    /**
     * Dismisses the dialog first, then, if online, picks the next screen by the user's accounts. A
     * non-empty accountDataList opens SuccessActivity and an empty one opens NewUserActivity. Both
     * carry loginUser as an extra and clear the task, so Back cannot return to the login screens.
     * Offline, it only shows a toast and stays on this screen.
     */
    private fun goToMain(loginUser: LoginUser) {
        progressDialog.dismiss()
        if (Utils().verifyAvailableNetwork((activity)!!)) {
            if (loginUser.loginUserData!!.accountDataList.size > 0) {
                val intent = Intent(activity!!, SuccessActivity::class.java)
                intent.flags =
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                intent.putExtra("loginUser", loginUser)
                startActivity(intent)
                activity!!.finish()
            } else {
                val intent = Intent(activity!!, NewUserActivity::class.java)
                intent.flags =
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                intent.putExtra("loginUser", loginUser)
                startActivity(intent)
                activity!!.finish()
            }
        } else {
            Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

}
