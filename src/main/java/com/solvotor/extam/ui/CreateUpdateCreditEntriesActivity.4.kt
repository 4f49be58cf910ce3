package com.solvotor.extam.ui

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.solvotor.extam.R

class CreateUpdateCreditEntriesActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Selected payment mode: 1 cash, 2 cheque, 3 online, 4 wallet. 0 is the start value and
     * matches none, so every label shows unselected until a mode is picked.
     */
    private var paymentMode = 0

    // Highlights the label of the selected payment mode (cash, cheque, online, wallet) and resets the others.
    private fun updatePaymentMode() {
        // Each label is set both ways on every call, so switching from one mode to another needs
        // no separate clearing of the previous label. Exactly one label is highlighted for values
        // 1 to 4, none otherwise.
        if (paymentMode == 1) {
            findViewById<TextView>(R.id.tvCash).setTextColor(ContextCompat.getColor(this, R.color.white))
            // The highlight uses a color resource as the background, while the reset below
            // resolves the color first and sets it directly.
            findViewById<TextView>(R.id.tvCash).setBackgroundResource(R.color.colorPrimary)
        } else {
            findViewById<TextView>(R.id.tvCash).setTextColor(ContextCompat.getColor(this, R.color.black))
            findViewById<TextView>(R.id.tvCash).setBackgroundColor(ContextCompat.getColor(this, R.color.defaultColor))
        }

        if (paymentMode == 2) {
            findViewById<TextView>(R.id.tvCheque).setTextColor(ContextCompat.getColor(this, R.color.white))
            findViewById<TextView>(R.id.tvCheque).setBackgroundResource(R.color.colorPrimary)
        } else {
            findViewById<TextView>(R.id.tvCheque).setTextColor(ContextCompat.getColor(this, R.color.black))
            findViewById<TextView>(R.id.tvCheque).setBackgroundColor(ContextCompat.getColor(this, R.color.defaultColor))
        }

        if (paymentMode == 3) {
            findViewById<TextView>(R.id.tvOnline).setTextColor(ContextCompat.getColor(this, R.color.white))
            findViewById<TextView>(R.id.tvOnline).setBackgroundResource(R.color.colorPrimary)
        } else {
            findViewById<TextView>(R.id.tvOnline).setTextColor(ContextCompat.getColor(this, R.color.black))
            findViewById<TextView>(R.id.tvOnline).setBackgroundColor(ContextCompat.getColor(this, R.color.defaultColor))
        }

        if (paymentMode == 4) {
            findViewById<TextView>(R.id.tvWallet).setTextColor(ContextCompat.getColor(this, R.color.white))
            findViewById<TextView>(R.id.tvWallet).setBackgroundResource(R.color.colorPrimary)
        } else {
            findViewById<TextView>(R.id.tvWallet).setTextColor(ContextCompat.getColor(this, R.color.black))
            findViewById<TextView>(R.id.tvWallet).setBackgroundColor(ContextCompat.getColor(this, R.color.defaultColor))
        }
    }
}
