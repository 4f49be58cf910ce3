/*
 * Displays a paid order's details from the Order parcel passed as the "data" extra, and closes on
 * either the close icon or continue. All fields are filled once in onCreate and no other state is
 * kept.
 */
package com.solvotor.extam.ui

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.solvotor.extam.R
import com.solvotor.extam.data.Order
import com.solvotor.extam.utils.Utils
import kotlinx.android.synthetic.main.activity_payment_success.*

class PaymentSuccessActivity : AppCompatActivity() {

    private var order: Order? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_success)
        order = intent.getParcelableExtra("data")

        // Every value is read through order.orderData, so the screen needs both the extra and its
        // orderData to be present.
        tvOrderId.text = order!!.orderData!!.orderNo.toString()
        tvOrderDate.text = Utils().getShortDate(order!!.orderData!!.startDate.toString())
        tvNoOfUsers.text = order!!.orderData!!.noOfUsers.toString()
        tvNoOfMonths.text = order!!.orderData!!.noOfMonths.toString()

        // planId 1 to 5 maps to a plan label; any other value leaves tvPlan with its layout text.
        when(order!!.orderData!!.planId) {
            1 -> tvPlan.text = "Trial Plan"
            2 -> tvPlan.text = "Basic Plan"
            3 -> tvPlan.text = "Standard Plan"
            4 -> tvPlan.text = "Advance Plan"
            5 -> tvPlan.text = "Enterprise Plan"
        }

        // The currency symbol comes from MainActivity and is joined to the raw amount with no
        // formatting, so a total of 499 shows as the symbol followed by 499.
        tvAmount.text = MainActivity.currencySymbol + order!!.orderData!!.totalAmount

        ivClose.setOnClickListener {
            finish()
        }

        tvContinue.setOnClickListener {
            finish()
        }
    }
}
