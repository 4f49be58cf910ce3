/*
 * Lists subscription plans fetched from the server and lets the user pick one, change months and
 * users, and apply or remove a coupon. It then pays for the plan through Razorpay Checkout.
 * getPlans runs on create and fills the shared planData, and PlansAdapter then calls back through
 * the UpdateStatus methods to edit it. payNow creates a server order, startPayment opens Checkout
 * for that order, and the Razorpay result callbacks report back through sendPaymentId, which on
 * success opens PaymentSuccessActivity. payNow must succeed before startPayment or either payment
 * callback runs, since they all dereference the companion's order.
 */
package com.solvotor.extam.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.PlansAdapter
import com.solvotor.extam.data.AccountDataList
import com.solvotor.extam.data.LoginUser
import com.solvotor.extam.data.Order
import com.solvotor.extam.data.PlanData
import com.solvotor.extam.fragment.HomeFragment
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.google.gson.Gson
import com.razorpay.Checkout
import com.razorpay.PaymentResultListener
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Implements PlansAdapter.UpdateStatus so row events from the list edit planData here, and
 * PaymentResultListener so Checkout delivers its outcome to this activity.
 */
class ChooseSubscriptionActivity : AppCompatActivity(), PlansAdapter.UpdateStatus, PaymentResultListener {

    private val TAG = "ChooseSubscriptionActivity"
    private var plansAdapter: PlansAdapter? = null
    private lateinit var progressDialog : Dialog
    private var accountId : String? =null
    private var loginUser : LoginUser? = null
    private lateinit var sharedPreferences : SharedPreferences
    /**
     * Set by onPaymentSuccess or onPaymentError just before sendPaymentId; read only inside that
     * request's response listener to decide whether to navigate away.
     */
    private var paymentSuccess = false
    /**
     * service and apiController serve only the GET calls; every POST here goes straight to the
     * VolleySingleton queue.
     */
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_subscription)
        findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.choose_plans)
        findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(this.resources.getColor(R.color.colorText))
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        // Loads Checkout ahead of time so startPayment can open it sooner.
        Checkout.preload(applicationContext)

        sharedPreferences = getSharedPreferences("USER_DATA", MODE_PRIVATE)

        progressDialog = Utils.progressDialog(this)
        // A stored "+91" becomes "91". A missing value becomes "0", which payNow and startPayment
        // treat like any non-"91" code and charge in USD.
        country = sharedPreferences.getString("COUNTRY_CODE", "0")!!.replace("+","")
        // HomeFragment.accountDataList must already be loaded before this screen opens; each !!
        // here throws if it is null.
        findViewById<TextView>(R.id.tvPlan).text = "Current Plan : "+ HomeFragment.accountDataList!!.subscriptionPlanName
        findViewById<TextView>(R.id.tvUsers).text = "${HomeFragment.accountDataList!!.subscriptionNoOfUsers} Users"
        findViewById<TextView>(R.id.tvExpiry).text = "Expire On : "+ Utils().getShortDate("${HomeFragment.accountDataList!!.subscriptionExpiryDate}")

        // The dialog stays up until the getPlans callback dismisses it, whether or not the request
        // succeeded.
        progressDialog.show()
        getPlans()
    }

    private fun getPlans() {
        // The list is only built when IsSuccess is present and true. On any other answer the
        // screen keeps an empty list, and the dialog is still dismissed.
        apiController.get("plans/getplans",this) { response ->
            Log.e(TAG, "getPlans: $response")
            if (findViewById<RecyclerView>(R.id.recyclerView) != null) {
                if (response != null) {
                    if (response.has("IsSuccess") && response.getBoolean("IsSuccess")) {
                        planData = Gson().fromJson(response.toString(), PlanData::class.java)
                        // The plan with id 1 is not offered on this screen
                        planData!!.planDataList!!.removeAll{ it.planId == 1 }
                        for (i in 0 until planData!!.planDataList!!.size){
                            // Exactly one row starts checked, the first, matching the initial
                            // itemSelected of 0.
                            planData!!.planDataList!![i].checked = i == 0
                            if (planData!!.planDataList!![i].planId!=null && planData!!.planDataList!![i].planId== 1 ){
                                planData!!.planDataList!![i].noOfMonth = 1
                                planData!!.planDataList!![i].amount = 0
                                planData!!.planDataList!![i].totalAmount = 0
                            }
                            else if (planData!!.planDataList!![i].planId!=null && planData!!.planDataList!![i].planId==4 || planData!!.planDataList!![i].planId==5){
                                // Plans 4 and 5 are priced per user
                                planData!!.planDataList!![i].noOfMonth = 3
                                // Three months times users times the per-user price. For example,
                                // userInfo "5" and afterDiscountRupeeAmount 100 give 3*5*100 =
                                // 1500, and totalAmount is also 1500.
                                planData!!.planDataList!![i].amount = 3*planData!!.planDataList!![i].userInfo!!.toInt()* planData!!.planDataList!![i].afterDiscountRupeeAmount!!.toInt()
                                planData!!.planDataList!![i].totalAmount = planData!!.planDataList!![i].amount
                            }
                            else{
                                planData!!.planDataList!![i].noOfMonth = 3
                                planData!!.planDataList!![i].amount = 3*planData!!.planDataList!![i].afterDiscountRupeeAmount!!.toInt()
                                // Integer arithmetic throughout. For example,
                                // afterDiscountRupeeAmount 100 gives amount 300 and totalAmount
                                // 300 + 1800/300 = 306.
                                planData!!.planDataList!![i].totalAmount = planData!!.planDataList!![i].amount+(1800/(3*planData!!.planDataList!![i].afterDiscountRupeeAmount!!.toInt()))
                            }
                            // Every plan starts with no discount and with noOfUsers taken from its
                            // userInfo string, which must parse as an integer.
                            planData!!.planDataList!![i].discountAmount = 0
                            planData!!.planDataList!![i].noOfUsers = planData!!.planDataList!![i].userInfo!!.toInt()
                        }
                        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(
                            this, RecyclerView.VERTICAL, false)
                        plansAdapter =
                            PlansAdapter(applicationContext, planData!!, this)
                        findViewById<RecyclerView>(R.id.recyclerView).adapter = plansAdapter
                    }
                }
            }
            progressDialog.dismiss()
        }
    }

    /**
     * Index of the row last chosen through updateItemSelected.
     */
    private var itemSelected = 0
    /**
     * Clears every row and checks only the one at position, keeping a single selection. A position
     * outside the list leaves no row checked.
     */
    override fun updateItemSelected(position: Int) {
        for (i in 0 until planData!!.planDataList!!.size){
            planData!!.planDataList!![i].checked = false
            if (i == position) {
                itemSelected = i
                planData!!.planDataList!![i].checked = true
            }
        }
        plansAdapter!!.notifyDataSetChanged()
    }

    /**
     * Only noOfMonth changes; amount and totalAmount keep their values, and payNow sends whatever
     * noOfMonth holds here.
     */
    override fun updateMonth(month: Int, position: Int) {
        planData!!.planDataList!![position].noOfMonth = month
    }

    /**
     * Only noOfUsers changes; the price fields are left as they are.
     */
    override fun updateUsers(users: Int, position: Int) {
        planData!!.planDataList!![position].noOfUsers = users
    }

    /**
     * Posts the coupon with the amount and currency supplied by the adapter. The server's Message
     * is toasted whether or not it accepted the coupon.
     */
    override fun applyCoupon(coupon: String, amount: String, type: String, position: Int) {
        progressDialog.show()
        val jsonBody = JSONObject()
        jsonBody.put("CouponCode", coupon)
        jsonBody.put("Amount", amount)
        jsonBody.put("Currency", type)

        Log.e(TAG, "$jsonBody")
        val jsonObjectRequest =
            JsonObjectRequest(Request.Method.POST,
                "${VolleyRequestService.BASE_URL}DiscountCoupons/Apply",
                jsonBody,
                { response ->
                    Log.e(TAG, "$response")
                    val jsonObject = JSONObject(response.toString())
                    if (jsonObject.getBoolean("IsSuccess")) {
                        val jsonData = jsonObject.getJSONObject("Data")
                        // The coupon id, amount and code are stored on the plan at position, so
                        // payNow later sends DiscountCouponId and DiscountAmount for it.
                        planData!!.planDataList!![position].discountCouponId = jsonData.getInt("DiscountCouponId")
                        planData!!.planDataList!![position].discountAmount = jsonData.getInt("DiscountAmount")
                        planData!!.planDataList!![position].discountCoupon = coupon

                        plansAdapter!!.notifyItemChanged(position)
                    }
                    Toast.makeText(this,jsonObject.getString("Message"),Toast.LENGTH_SHORT).show()
                    progressDialog.dismiss()
                },
                {
                    Log.e(TAG, "$it")
                    progressDialog.dismiss()
                })
        // Volley waits 6000 ms for the first attempt and retries up to 3 more times with the
        // default backoff multiplier.
        jsonObjectRequest.retryPolicy =
            DefaultRetryPolicy(
                6000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest)
    }

    /**
     * Only discountAmount is zeroed; discountCouponId and discountCoupon keep their values.
     */
    override fun removeCoupon(position: Int) {
        planData!!.planDataList!![position].discountAmount = 0
                        plansAdapter!!.notifyItemChanged(position)
    }

    override fun payNow(position: Int) {
        // Kept in the companion because startPayment runs later from the CreateOrder response and
        // has no position argument.
        planPosition = position
        progressDialog.show()
        val jsonObject = JSONObject()
        jsonObject.put("OrderId", "0")
        jsonObject.put("AccountId", MainActivity.mainAccountId)
        jsonObject.put("EmployeeId", "0")
        jsonObject.put("UserId", sharedPreferences.getString("USER_ID", "0"))
        jsonObject.put("OrderDate", Utils().currentDateTime)
        jsonObject.put("PlanId", planData!!.planDataList!![position].planId)
        jsonObject.put("DiscountCouponId", planData!!.planDataList!![position].discountCouponId)
        // The same "91" test decides the Checkout currency in startPayment, so both requests
        // always name the same currency.
        if (country == "91") {
            jsonObject.put("Currency", "INR")
        }
        else
            jsonObject.put("Currency", "USD")
        jsonObject.put("NoOfMonths", planData!!.planDataList!![position].noOfMonth)
        jsonObject.put("NoOfUsers", planData!!.planDataList!![position].noOfUsers)
        jsonObject.put("StartDate", Utils().currentDateTime)
        val calendar = Calendar.getInstance()
        // Expiry is now plus noOfMonth months. Calendar.add clamps the day, so a 31 January start
        // with one month ends on the last day of February.
        calendar.add(Calendar.MONTH, planData!!.planDataList!![position].noOfMonth)
        jsonObject.put("ExpiryDate", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(calendar.time))
        jsonObject.put("Amount", planData!!.planDataList!![position].amount)
        jsonObject.put("DiscountAmount", planData!!.planDataList!![position].discountAmount)
        // For example, amount 300 with discountAmount 50 sends 250.
        jsonObject.put("AfterDiscountAmount", planData!!.planDataList!![position].amount-planData!!.planDataList!![position].discountAmount)
        jsonObject.put("TaxRate", "18.00")
        jsonObject.put("TaxAmount", planData!!.planDataList!![position].taxAmount)
        jsonObject.put("TotalAmount", planData!!.planDataList!![position].totalAmount)
        jsonObject.put("PaidAmount", planData!!.planDataList!![position].totalAmount)
        jsonObject.put("OrderStatus", "1")
        jsonObject.put("PaymentGateway", "Razorpay")
        // Razorpay takes amounts in the currency's smallest unit, so a totalAmount of 306 is sent
        // as 30600.
        jsonObject.put("PaymentGatewayAmount", planData!!.planDataList!![position].totalAmount*100)
        jsonObject.put("PaymentGatewayPaidAmount", 0)
        jsonObject.put("ModifiedBy", sharedPreferences.getString("USER_ID", "0"))

        Log.e(TAG, "$jsonObject")
        val jsonObjectRequest =
            JsonObjectRequest(Request.Method.POST,
                "${VolleyRequestService.BASE_URL}Orders/CreateOrder",
                jsonObject,
                { response ->
                    Log.e(TAG, "$response")
                    progressDialog.dismiss()
                    val jsonObject = JSONObject(response.toString())
                    // Only a successful order is parsed into the companion's order and opens
                    // Checkout; a failure just closes the dialog.
                    if (jsonObject.getBoolean("IsSuccess")) {
                        order = Gson().fromJson(response.toString(), Order::class.java)
                        startPayment()
                    }
                },
                {
                    Log.e(TAG, "$it")
                    progressDialog.dismiss()
                })
        jsonObjectRequest.retryPolicy =
            DefaultRetryPolicy(
                6000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest)
    }

    /**
     * Depends on payNow having set order and planPosition. Any exception while building the
     * options or opening Checkout is shown as a toast instead of propagating.
     */
    private fun startPayment() {
        val activity: Activity = this
        val co = Checkout()
        co.setKeyID("RAZORPAY_KEY_ID")
        co.setImage(R.drawable.app_logo)
        try {
            val options = JSONObject()
            options.put("name", "EXTAM")
            options.put("description", planData!!.planDataList!![planPosition].name+" Plan")
            options.put("image", "https://s3.amazonaws.com/rzp-mobile/images/rzp.png")
            if (country=="91"){
                options.put("currency", "INR")
            }
            else options.put("currency", "USD")
            // The server-created gateway order id ties the Checkout payment to the order from
            // CreateOrder.
            options.put("order_id", "${order!!.orderData!!.paymentGatewayOrderId}")
            // Same value as PaymentGatewayAmount in payNow, in the smallest currency unit.
            options.put("amount", "${planData!!.planDataList!![planPosition].totalAmount*100}")

            val preFill = JSONObject()
            preFill.put("email", "${sharedPreferences.getString("EMAIL", "")}")
            // The contact is the stored country code followed directly by the mobile number.
            preFill.put("contact", sharedPreferences.getString("COUNTRY_CODE", "")+""+sharedPreferences.getString("MOBILE_NO", ""))
            options.put("prefill", preFill)
            co.open(activity, options)
        } catch (e: Exception) {
            Toast.makeText(activity, "Error in payment: " + e.message, Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }
    }

    /**
     * Reports the failed payment with the gateway error code and description. paymentSuccess is
     * false, so sendPaymentId will not navigate away.
     */
    override fun onPaymentError(errorCode: Int, response: String?) {
        try {
            Toast.makeText(this, "$response", Toast.LENGTH_LONG).show()
            Log.e(TAG, "Payment failed $errorCode $response")
            paymentSuccess = false
            val jsonBody = JSONObject()
            jsonBody.put("OrderId", order!!.orderData!!.orderId)
            jsonBody.put("AccountId", MainActivity.mainAccountId)
            jsonBody.put("EmployeeId", sharedPreferences.getString("USER_ID", "0"))
            jsonBody.put("UserId", sharedPreferences.getString("USER_ID", "0"))
            jsonBody.put("PaymentGatewayOrderId", order!!.orderData!!.paymentGatewayOrderId)
            jsonBody.put("PaymentGatewayErrorCode", errorCode)
            jsonBody.put("PaymentGatewayErrorDescription", response)

            Log.e(TAG, "$jsonBody")
            sendPaymentId(jsonBody)
        } catch (e: Exception) {
            // Errors, such as a null order, are only logged.
            Log.e(TAG, "Exception in onPaymentSuccess", e)
        }
    }

    /**
     * Reports the Razorpay payment id for the order. paymentSuccess is true, so a successful
     * update moves on to PaymentSuccessActivity.
     */
    override fun onPaymentSuccess(razorpayPaymentId: String?) {
        try {
            Toast.makeText(this, "Payment Successful", Toast.LENGTH_LONG).show()
            Log.e(TAG, "Payment Successful $razorpayPaymentId")
            paymentSuccess = true
            val jsonBody = JSONObject()
            jsonBody.put("OrderId", order!!.orderData!!.orderId)
            jsonBody.put("AccountId", MainActivity.mainAccountId)
            jsonBody.put("EmployeeId", sharedPreferences.getString("USER_ID", "0"))
            jsonBody.put("UserId", sharedPreferences.getString("USER_ID", "0"))
            jsonBody.put("PaymentGatewayOrderId", order!!.orderData!!.paymentGatewayOrderId)
            jsonBody.put("PaymentGatewayPaymentId", razorpayPaymentId)

            Log.e(TAG, "$jsonBody")
            sendPaymentId(jsonBody)
        } catch (e: Exception) {
            Log.e(TAG, "Exception in onPaymentSuccess", e)
        }
    }

    /**
     * Shared by both payment callbacks; the request body alone tells the server whether the
     * payment succeeded or failed.
     */
    private fun sendPaymentId(jsonObject: JSONObject) {
        progressDialog.show()
        val jsonObjectRequest =
            JsonObjectRequest(Request.Method.POST,
                "${VolleyRequestService.BASE_URL}Orders/UpdateOrderAfterPayment",
                jsonObject,
                { response ->
                    Log.e(TAG, "$response")
                    val jsonObject = JSONObject(response.toString())
                    if (jsonObject.getBoolean("IsSuccess")) {
                        // paymentSuccess is read when the response arrives, not when the request
                        // was sent.
                        if (paymentSuccess) {
                            // The company as the server now has it: its new plan, users and expiry.
                            apiController.get("accounts/GetAccount/?accountId=${MainActivity.mainAccountId}&loginUserId=" +
                                    sharedPreferences.getString("USER_ID", "0"), applicationContext) { result ->
                                if (result != null && result.getBoolean("IsSuccess"))
                                    // This refresh finishes asynchronously and may land after this
                                    // activity has finished; it only writes the static
                                    // HomeFragment field.
                                    HomeFragment.accountDataList = Gson().fromJson(result.getJSONObject("Data").toString(), AccountDataList::class.java)
                            }
                            // The UpdateOrderAfterPayment response replaces the order from
                            // CreateOrder and is passed to PaymentSuccessActivity as the "data"
                            // extra.
                            order = Gson().fromJson(response.toString(), Order::class.java)
                            val intent = Intent(this,PaymentSuccessActivity::class.java)
                            intent.putExtra("data",order)
                            startActivity(intent)
                            // Finishing removes this screen, so going back from
                            // PaymentSuccessActivity skips the plan list.
                            finish()
                        }
                    }
                    progressDialog.dismiss()
                },
                {
                    Log.e(TAG, "$it")
                    progressDialog.dismiss()
                })
        jsonObjectRequest.retryPolicy =
            DefaultRetryPolicy(
                6000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest)
    }

    /**
     * Static state shared by all instances and kept across the asynchronous callbacks. It outlives
     * the activity, so a later visit starts from the previous values until onCreate and getPlans
     * overwrite them.
     */
    companion object{
        /**
         * Replaced in onCreate by the stored country code, so the "91" default only holds before
         * the first onCreate.
         */
        var country = "91"
        var planData: PlanData? = null
        var order: Order? = null
        var planPosition = 0
    }

}
