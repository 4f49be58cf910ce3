/*
 * Landing screen that greets the user by the NAME stored in the USER_DATA preferences and sends
 * them to the registration web page. The Continue button opens that page through an ACTION_VIEW
 * intent, handled by whichever app the system resolves for the URL.
 */
package com.solvotor.extam.fragment

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.solvotor.extam.R
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.google.android.material.button.MaterialButton

class RequestFragment : Fragment() {
    private lateinit var sharedPreferences:SharedPreferences
    private lateinit var progressDialog:Dialog
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_request, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast expects the hosting activity to be MainActivity; any other host throws
        // ClassCastException.
        val actionBar =
            (activity as MainActivity).supportActionBar
        actionBar?.setTitle(getString(R.string.app_name)) // set the top title
        sharedPreferences = activity!!.getSharedPreferences("USER_DATA",
            Context.MODE_PRIVATE)
        progressDialog= Utils.progressDialog(activity!!)

        // With no stored NAME, getString returns null and the header reads "Welcome null".
        requireView().findViewById<TextView>(R.id.tvHeader).text = "Welcome "+sharedPreferences.getString("NAME",null)

        requireView().findViewById<MaterialButton>(R.id.btnContinue).setOnClickListener{

            val intent  = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-portal.example/register/"))
            // NEW_TASK makes the viewing app start in its own task, separate from this app's back
            // stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.setPackage("com.android.chrome")
            intent.setPackage(null)
            startActivity(intent)

        }

    }
}
