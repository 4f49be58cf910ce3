/*
 * Third onboarding page. It uses the same fragment_getting_started layout as SecondFragment, but
 * shows the screen_third image and bill-storage text.
 */
package com.solvotor.extam.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.solvotor.extam.R

class ThirdFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_getting_started, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The views exist only after inflation, so they are filled in onViewCreated. tv1 to tv3
        // receive the title, the tagline and the longer description, in the same order the second
        // page uses.
        requireView().findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.screen_third)
        requireView().findViewById<TextView>(R.id.tv1).text = "Store bills securely"
        requireView().findViewById<TextView>(R.id.tv2).text = "Your bills are as secure as in your locker"
        requireView().findViewById<TextView>(R.id.tv3).text = "A person can lose their receipts or it can get hampered by environment, but digitally stored receipts can never be disappeared. We store all your bills on our cloud safely."
    }
}
