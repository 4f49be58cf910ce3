/*
 * Fourth getting-started page. It inflates the same fragment_getting_started layout as
 * FirstFragment and, in onViewCreated, fills it with the screen_fourth image and the
 * expense-analysis title, subtitle and description.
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

class FourthFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_getting_started, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The ids imageView, tv1, tv2 and tv3 are shared with FirstFragment, so renaming one in
        // the layout breaks both pages.
        requireView().findViewById<ImageView>(R.id.imageView)
            .setImageResource(R.drawable.screen_fourth)
        requireView().findViewById<TextView>(R.id.tv1).text = "Analyse your Expenses"
        requireView().findViewById<TextView>(R.id.tv2).text =
            "Have an eagle eye on every small or big spending"
        requireView().findViewById<TextView>(R.id.tv3).text =
            "Checkout who is spending more. Dig deeper on category, items, vendors, project members and so on. " +
                    "How much cash a particular project member having in their hand."
    }
}
