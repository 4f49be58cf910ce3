/*
 * Shows a fixed help page that explains when to record an entry as an expense, a vendor payment or
 * a transfer payment. Each of the three text views gets one HTML-formatted example, and the
 * toolbar's back icon closes the screen. The page reads no extras and keeps no state.
 */
package com.solvotor.extam.ui

import android.os.Bundle
import android.text.Html
import androidx.appcompat.app.AppCompatActivity
import com.solvotor.extam.R
import kotlinx.android.synthetic.main.activity_transaction_help.*

class TransactionHelpActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transaction_help)

        toolbar.title = getString(R.string.help)
        toolbar.setTitleTextColor(resources.getColor(R.color.colorText))
        toolbar.setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(toolbar)

        // The back icon only finishes this activity, which returns to the screen that opened it.
        toolbar.setNavigationOnClickListener { finish() }

        // This fromHtml overload needs API 24 or later.
        tvExpenseExample.text = Html.fromHtml("<b>For example :</b> If you make a purchase of certain items at a fixed price rate, you have to update it under this section along with its invoice or bill. This feature keeps track of all the expenses made for a project, irrespective of the condition if it has been paid or not.", Html.FROM_HTML_MODE_LEGACY)
        tvVendorExample.text = Html.fromHtml("<b>For example :</b> If you have purchased some items from a vendor at a fixed price rate, you will update it in the expense section. However, you have not paid the complete amount to the vendor. In that case, you have to update this entry in the \u2018Vendor Payment\u2019 section.", Html.FROM_HTML_MODE_LEGACY)
        tvTransferExample.text = Html.fromHtml("<b>For example :</b> If the accountant has to pay a certain amount to one of the users for any project, he/she has to update it in the \u2018Transfer Payment\u2019 section. Similarly, if the user pays some amount to another user, it should also be updated under the \u2018Transfer Payment\u2019 section.", Html.FROM_HTML_MODE_LEGACY)
    }


}
