/*
 * Lets the user pick how many decimal digits to show, stored as "DECIMAL_DIGITS" in the
 * "USER_DATA" shared preferences. onCreate fills a fixed list of three choices and calls
 * updateSpinner to show the saved value. Tapping tvDecimal opens a dialog, and the chosen item's
 * id is written to preferences. updateSpinner then reads it back, shows it in tvValue and copies
 * it into MainActivity.decimalDigit, so other screens see the new value without reading
 * preferences.
 */
package com.solvotor.extam.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.solvotor.extam.R
import com.solvotor.extam.data.SpinnerList
import kotlinx.android.synthetic.main.activity_settings.*

class SettingsActivity : AppCompatActivity() {

    private lateinit var sharedPreferences: SharedPreferences
    // The dialog's `which` index is used directly as a position in this list, so the dialog items
    // must stay in the same order as the list entries.
    private val decimalArrayList: ArrayList<SpinnerList> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        toolbar.title = getString(R.string.setting)
        toolbar.setTitleTextColor(resources.getColor(R.color.colorText))
        toolbar.setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(toolbar)

        toolbar.setNavigationOnClickListener { finish() }

        sharedPreferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)


        decimalArrayList.add(SpinnerList(0, "0", "0"))
        decimalArrayList.add(SpinnerList(1, "1", "1"))
        decimalArrayList.add(SpinnerList(2, "2", "2"))


        // This must run after the list is filled and sharedPreferences is set; otherwise the
        // lateinit access fails or no entry matches.
        updateSpinner()

        tvDecimal.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Choose an Decimal digits")
            builder.setItems(arrayOf("0","1","2")) { _, which ->

                when(which){
                    0 -> {
                        val editor = sharedPreferences.edit()
                        editor.putString("DECIMAL_DIGITS", decimalArrayList[which].id)
                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so the updateSpinner call just below already reads the new value.
                        editor.apply()
                        updateSpinner()
                    }
                    1 -> {
                        val editor = sharedPreferences.edit()
                        editor.putString("DECIMAL_DIGITS", decimalArrayList[which].id)
                        editor.apply()
                        updateSpinner()
                    }
                    2 -> {
                        val editor = sharedPreferences.edit()
                        editor.putString("DECIMAL_DIGITS", decimalArrayList[which].id)
                        editor.apply()
                        updateSpinner()
                    }
                }
            }
            builder.create()
            builder.show()
        }
    }

    private fun updateSpinner(){

        for (i in decimalArrayList.indices) {
            // If nothing is stored, the default "0" matches the first entry. If the stored value
            // matches no id, tvValue and decimalDigit stay as they were. For example, a stored "2"
            // sets tvValue to "2" and decimalDigit to 2.
            if (decimalArrayList[i].id == sharedPreferences.getString("DECIMAL_DIGITS", "0")){
                tvValue.text = decimalArrayList[i].id
                MainActivity.decimalDigit = decimalArrayList[i].id!!.toInt()
            }
        }
    }

}
