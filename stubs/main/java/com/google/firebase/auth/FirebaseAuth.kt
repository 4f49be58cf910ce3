// Stand-in for Firebase phone sign-in (com.google.firebase.auth is not served here): only the members the app
// calls. verifyPhoneNumber "sends" a generated 6-digit code that the start and the tests read with
// PhoneAuthProvider.lastCodeSentTo(number); that code signs in, any other fails with
// FirebaseAuthInvalidCredentialsException.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit

class FirebaseAuth private constructor() {
    /**
     * Kept in memory only, so each process starts signed out; Firebase persists the signed-in user
     * across restarts.
     */
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val sent = PhoneAuthProvider.sent[credential.verificationId]
            ?: return Tasks.forException(FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_ID", "The verification ID is invalid."))
        if (sent.second != credential.smsCode)
            return Tasks.forException(FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE", "The SMS verification code is invalid."))
        val user = FirebaseUser(UUID.nameUUIDFromBytes(sent.first.toByteArray()).toString(), sent.first)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser(val uid: String, val phoneNumber: String) {
    /**
     * forceRefresh is ignored and each call gives a fresh random UUID, where Firebase gives a
     * signed JWT ID token.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        Tasks.forResult(GetTokenResult(UUID.randomUUID().toString()))
}

class AuthResult(val user: FirebaseUser?)

class GetTokenResult(val token: String?)

class PhoneAuthCredential(val verificationId: String, val smsCode: String)

class FirebaseAuthInvalidCredentialsException(val errorCode: String, message: String) : FirebaseException(message)

class PhoneAuthProvider private constructor() {

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(phoneAuthCredential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, forceResendingToken: ForceResendingToken) {}
    }

    class ForceResendingToken internal constructor()

    /** Sends a new code to the number and hands the verification id to the callbacks on the main thread. */
    fun verifyPhoneNumber(
        phoneNumber: String, timeout: Long, unit: TimeUnit, activity: Activity,
        callbacks: OnVerificationStateChangedCallbacks, forceResendingToken: ForceResendingToken? = null
    ) {
        /**
         * Only onCodeSent is ever called, and timeout and activity are ignored; Firebase also
         * calls onVerificationFailed, for instance on a malformed number.
         */
        val verificationId = UUID.randomUUID().toString()
        val code = String.format("%06d", random.nextInt(1_000_000))
        synchronized(sent) { sent[verificationId] = phoneNumber to code }
        Handler(Looper.getMainLooper()).post { callbacks.onCodeSent(verificationId, ForceResendingToken()) }
    }

    companion object {
        private val random = SecureRandom()
        internal val sent = LinkedHashMap<String, Pair<String, String>>()
        private val instance = PhoneAuthProvider()

        @JvmStatic
        fun getInstance(): PhoneAuthProvider = instance

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential(verificationId, smsCode)

        /** The last code "sent" by SMS to the number (country code and number, as the app passes them). */
        @JvmStatic
        fun lastCodeSentTo(phoneNumber: String): String? =
            synchronized(sent) { sent.values.lastOrNull { it.first == phoneNumber }?.second }
    }
}
