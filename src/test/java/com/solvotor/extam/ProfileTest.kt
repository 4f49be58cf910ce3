/*
 * Runs the profile, document and subscription screens under Robolectric against the test backend,
 * and checks the outcome in saved preferences and the backend's records. Each test first calls
 * main(), which signs in, gives the user a company, starts through the splash screen into
 * MainActivity and sets userId for the other helpers. Picked photos and PDFs are files written to
 * filesDir and handed back as FileProvider URIs, as the result of the screen's picker intent. The
 * plan tests read ChooseSubscriptionActivity's shared order and planData fields, so plans() clears
 * order each time it opens the screen.
 */
package com.solvotor.extam

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.data.Profile
import com.solvotor.extam.fragment.OrdersFragment
import com.solvotor.extam.fragment.ProfileDetailsFragment
import com.solvotor.extam.ui.ChooseSubscriptionActivity
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.ui.PaymentSuccessActivity
import com.solvotor.extam.ui.SplashActivity
import com.solvotor.extam.ui.UpdateDocumentsActivity
import com.solvotor.extam.ui.UpdatePersonalActivity
import com.solvotor.extam.ui.UpdateProfileActivity
import com.solvotor.extam.stub.profile
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileTest : AppTest() {

    /**
     * Set by main(); user(), profile() and the backend lookups read it, so main() must run first
     * or this lateinit throws.
     */
    private lateinit var userId: String

    /** Signs in with one company and starts the app into the main screen, as the launcher does. */
    private fun main(): MainActivity {
        userId = signedIn().getString("UserId")
        // A company for the new user, created before the splash screen starts so its start-up
        // finds one.
        post("accounts/CreateAccountFromApp", JSONObject().put("UserId", userId).put("AccountName", "Co"))
        val splash = Robolectric.buildActivity(SplashActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        // next is expected to hand back the MainActivity that the splash screen starts.
        return next(splash, MainActivity::class.java)
    }

    /**
     * commit is asynchronous, so the view is awaited before requireView, which throws while the
     * view is still null.
     */
    private fun MainActivity.open(f: Fragment): View {
        supportFragmentManager.beginTransaction().replace(R.id.frameLayout, f).addToBackStack(null).commit()
        waitUntil { f.view != null }
        return f.requireView()
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * Takes keys and values alternately: user("City", "Pune") puts City beside UserId. chunked(2)
     * pairs them, and an odd count leaves a one-element chunk whose destructuring throws, so the
     * arguments must come in pairs.
     */
    private fun user(vararg kv: String) = post("Users/AddUpdateUser", JSONObject().put("UserId", userId).apply {
        kv.toList().chunked(2).forEach { (k, v) -> put(k, v) } })
    private fun profile() = Profile.ProfileDataList(userId = userId, name = "Asha", email = "a@b.co")
    /**
     * measure(0, 0) passes UNSPECIFIED specs, and the 1000 by 3000 layout makes the RecyclerView
     * bind the rows that fit. A position outside them has no view holder, and the !! throws.
     */
    private fun RecyclerView.row(i: Int): View { measure(0, 0); layout(0, 0, 1000, 3000); return findViewHolderForAdapterPosition(i)!!.itemView }

    /** A small picture file handed out through the app's FileProvider, as a gallery or file picker would. */
    private fun picked(name: String, bytes: ByteArray): Uri {
        // Written first, so whatever opens the URI reads exactly these bytes.
        val f = File(app.filesDir, name).apply { writeBytes(bytes) }
        // FileProvider keeps the roots of the first test's folders; each test has its own
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        // The authority must match a provider the app declares, or getUriForFile throws
        // IllegalArgumentException.
        return androidx.core.content.FileProvider.getUriForFile(app, "com.solvotor.extam.files", f)
    }
    /**
     * An 8 by 8 bitmap encoded as PNG gives real image bytes that the crop step can decode. PNG is
     * lossless, so the quality of 100 has no effect.
     */
    private fun png(): ByteArray = java.io.ByteArrayOutputStream().also {
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Test
    fun myProfileTabsShowTheUser() {
        val main = main()
        // Name, Email, Gender and City go in one AddUpdateUser call; the City value is what the
        // basic tab shows in tvAddress.
        user("Name", "Asha", "Email", "a@b.co", "Gender", "Female", "City", "Pune")
        post("Users/UpdatePersonalInfo", JSONObject().put("UserId", userId).put("FatherName", "Ravi"))
        val v = main.open(ProfileDetailsFragment())
        // The fragment loads the user asynchronously, so the name is awaited rather than read at
        // once.
        waitUntil("basic tab") { v.findViewById<TextView>(R.id.tvName)?.text?.toString() == "Asha" }
        assertEquals("Pune", text(v, R.id.tvAddress))
        // Selecting the tab at index 1 switches to the personal tab, which shows the FatherName
        // posted above.
        v.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        waitUntil("personal tab") { v.findViewById<TextView>(R.id.tvFatherName)?.text?.toString() == "Ravi" }
    }

    @Test
    fun editingMyProfileSavesItWithACroppedPhoto() {
        main()
        val a = Robolectric.buildActivity(UpdateProfileActivity::class.java,
            Intent(app, UpdateProfileActivity::class.java).putExtra("data", profile())).setup().get()
        // The screen shows a dialog as it starts, and typing waits until that dialog has closed.
        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        a.findViewById<EditText>(R.id.etName).setText("Asha")
        a.findViewById<EditText>(R.id.etEmail).setText("a@b.co")
        a.findViewById<RadioGroup>(R.id.radioGroup).check(R.id.rbFemale)
        a.findViewById<EditText>(R.id.etDOB).setText("1-2-1990")
        // The edit icon opens a chooser dialog, and its gallery entry starts a picker activity for
        // a result.
        a.findViewById<View>(R.id.ivEditPic).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.clGallery).performClick()
        // The captured intent carries the request code, so receiveResult delivers the picked
        // file's URI to onActivityResult as a real picker would.
        val pick = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked("me.png", png())))
        // The picked photo sends the screen on to the crop activity. The crop activity's own
        // result code and intent are then relayed back in the same way.
        val crop = next(a, CropImageActivity::class.java)
        shadowOf(a).receiveResult(crop.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        a.findViewById<View>(R.id.btnUpdateProfile).performClick()
        // Saving is complete once NAME is written to preferences. The gender comes from the
        // checked radio button and the picture from the cropped photo.
        waitUntil("saved") { prefs.getString("NAME", null) == "Asha" }
        assertEquals("Female", prefs.getString("GENDER", null))
        assertNotNull(prefs.getString("DEFAULT_PICTURE", null))
        assertTrue(backend.users[userId.toInt()]!!.get("DefaultPicture").asString.isNotEmpty())
    }

    @Test
    fun profileFormsCheckTheirFields() {
        main()
        // Built without the data extra. Validation runs on the click before any request is made,
        // so the field error is read without waiting.
        val a = Robolectric.buildActivity(UpdateProfileActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.etName).setText("Asha")
        a.findViewById<EditText>(R.id.etEmail).setText("not-an-email")
        a.findViewById<View>(R.id.btnUpdateProfile).performClick()
        assertEquals("Please Enter valid Email", a.findViewById<EditText>(R.id.etEmail).error)
        val p = Robolectric.buildActivity(UpdatePersonalActivity::class.java).setup().get()
        p.findViewById<EditText>(R.id.etEmergencyPersonName).setText("Ravi")
        p.findViewById<View>(R.id.btnUpdateProfile).performClick()
        // An emergency contact name without a number is refused on the number field.
        assertEquals("Please Enter Emergency Contact Number", p.findViewById<EditText>(R.id.etEmergencyPersonNumber).error)
    }

    @Test
    fun editingPersonalInfoSavesIt() {
        main()
        val a = Robolectric.buildActivity(UpdatePersonalActivity::class.java,
            Intent(app, UpdatePersonalActivity::class.java).putExtra("data", profile())).setup().get()
        a.findViewById<EditText>(R.id.etFatherName).setText("Ravi")
        a.findViewById<EditText>(R.id.etBloodGroup).setText("O+")
        a.findViewById<View>(R.id.btnUpdateProfile).performClick()
        // The screen finishes itself once the save has been answered.
        waitUntil("saved") { a.isFinishing }
        assertEquals("O+", backend.users[userId.toInt()]!!.get("BloodGroup").asString)
    }

    @Test
    fun uploadingADocumentStoresAPdf() {
        main()
        val a = Robolectric.buildActivity(UpdateDocumentsActivity::class.java,
            Intent(app, UpdateDocumentsActivity::class.java).putExtra("data", profile())).setup().get()
        // The tax proof icon opens a chooser whose PDF entry starts an ACTION_GET_CONTENT picker.
        a.findViewById<View>(R.id.ivEditTax).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.clPdf).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked("pan.pdf", "%PDF-1.4 pan".toByteArray())))
        a.findViewById<View>(R.id.btnUpdateProfile).performClick()
        // The stored field gives the key that, under the user/ prefix in backend.uploads, must
        // hold exactly the bytes of the picked file.
        waitUntil("stored") { backend.users[userId.toInt()]!!.has("TaxationIdentityProof") }
        assertEquals("%PDF-1.4 pan", String(backend.uploads["user/" + backend.users[userId.toInt()]!!.get("TaxationIdentityProof").asString]!!))
    }

    private fun plans(): ChooseSubscriptionActivity {
        // order is a shared field that outlives a screen. Clearing it means the wait for an order
        // only sees one made after this point.
        ChooseSubscriptionActivity.order = null
        val a = Robolectric.buildActivity(ChooseSubscriptionActivity::class.java).setup().get()
        // Plans come from the backend, so the list is awaited until it has at least one card.
        waitUntil("plans") { (a.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount ?: 0) > 0 }
        return a
    }

    @Test
    fun buyingAPlanMovesTheCompanyOnlyOncePaid() {
        val main = main()
        val a = plans()
        val cards = a.findViewById<RecyclerView>(R.id.recyclerView)
        // 12 months chosen on another plan's card price that card alone
        cards.row(0).findViewById<Spinner>(R.id.spinnerMonths).let { it.onItemSelectedListener!!.onItemSelected(it, null, 2, 2) }
        cards.scrollToPosition(2)
        // Clicking the card selects the plan at position 2. The row is fetched again afterwards,
        // so the reads below see its current binding.
        cards.row(2).findViewById<View>(R.id.layoutOuter).performClick()
        val advance = cards.row(2)
        assertEquals("Advance", text(advance, R.id.tvPlan))
        advance.findViewById<EditText>(R.id.etUsers).setText("22")
        // With 22 users the card shows 2640 + 475 = 3115; 475 is 2640 × 0.18 = 475.2 with the
        // fraction dropped.
        assertEquals(listOf("2640", "475", "3115"), listOf(R.id.tvAmount, R.id.tvTax, R.id.tvTotal).map { text(advance, it) })
        advance.findViewById<Button>(R.id.btnPay).performClick()
        waitUntil("order") { ChooseSubscriptionActivity.order != null }
        // The order the backend stored carries the same three figures that the card showed.
        val sent = backend.profile.orders[ChooseSubscriptionActivity.order!!.orderData!!.orderId!!]!!
        assertEquals(listOf("2640", "475", "3115"), listOf("Amount", "TaxAmount", "TotalAmount").map { sent.get(it).asString })
        val account = backend.accounts[MainActivity.mainAccountId.toInt()]!!
        // Creating the order by itself leaves the company on its trial plan.
        assertEquals("Trial", account.get("SubscriptionPlanName").asString)
        while (shadowOf(a).nextStartedActivity != null) Unit // the gateway's checkout, which can't pay here
        // onPaymentSuccess is called directly with a payment id, as the gateway's callback would
        // call it.
        a.onPaymentSuccess("pay_test")
        val receipt = next(a, PaymentSuccessActivity::class.java)
        assertEquals(ChooseSubscriptionActivity.order!!.orderData!!.orderNo, text(receipt.window.decorView, R.id.tvOrderId))
        assertEquals("Advance Plan", text(receipt.window.decorView, R.id.tvPlan))
        // The company's plan changes only after the payment callback.
        assertEquals("Advance", account.get("SubscriptionPlanName").asString)
        // The paid order is in the company's history, and opens its details
        val v = main.open(OrdersFragment())
        val list = v.findViewById<RecyclerView>(R.id.recyclerViewOrders)
        waitUntil("history") { list.adapter?.itemCount == 1 }
        list.row(0).performClick()
        // Clicking the row opens the order's details in the main screen; tvPaid appearing shows
        // that they have loaded.
        waitUntil("details") { main.findViewById<TextView>(R.id.tvPaid) != null }
        assertEquals(ChooseSubscriptionActivity.order!!.orderData!!.orderNo, main.findViewById<TextView>(R.id.tvOrderId).text.toString())
        // Choose plan shows the plan paid for
        waitUntil("the company as paid") { com.solvotor.extam.fragment.HomeFragment.accountDataList?.subscriptionPlanName == "Advance" }
        // plans() reopens the screen, which now shows the paid plan and the 22 users bought.
        assertEquals(listOf("Current Plan : Advance", "22 Users"), plans().let { p -> listOf(R.id.tvPlan, R.id.tvUsers).map { text(p.window.decorView, it) } })
    }

    @Test
    fun couponsAndFailedPaymentsGrantNothing() {
        main()
        val a = plans()
        val row = a.findViewById<RecyclerView>(R.id.recyclerView).row(0)
        row.findViewById<EditText>(R.id.etCoupon).setText("NOPE")
        row.findViewById<View>(R.id.tvCoupon).performClick()
        waitUntil("refused") { toast() == "Invalid coupon code" }
        row.findViewById<EditText>(R.id.etCoupon).setText("WELCOME10")
        row.findViewById<View>(R.id.tvCoupon).performClick()
        // A valid code shows up in planData, the shared plan list, as a positive discount on the
        // first plan.
        waitUntil("applied") { ChooseSubscriptionActivity.planData!!.planDataList!![0].discountAmount > 0 }
        row.findViewById<Button>(R.id.btnPay).performClick()
        // The wait is for the new order for that card, which has planId 2.
        waitUntil("order") { ChooseSubscriptionActivity.order?.orderData?.planId == 2 }
        // A failed payment arrives through onPaymentError. The backend then marks the order with
        // OrderStatus 3, and the company keeps its trial plan.
        a.onPaymentError(2, "cancelled")
        val orderId = ChooseSubscriptionActivity.order!!.orderData!!.orderId!!
        waitUntil("failed") { backend.profile.orders[orderId]!!.get("OrderStatus").asInt == 3 }
        assertEquals("Trial", backend.accounts[MainActivity.mainAccountId.toInt()]!!.get("SubscriptionPlanName").asString)
        // An after-payment update for this order that names an AccountId other than the company's
        // is refused with IsSuccess false.
        val forged = post("Orders/UpdateOrderAfterPayment", JSONObject().put("OrderId", orderId).put("AccountId", "999")
            .put("PaymentGatewayOrderId", "x").put("PaymentGatewayPaymentId", "pay_x"))
        assertEquals(false, forged.getBoolean("IsSuccess"))
    }
}
