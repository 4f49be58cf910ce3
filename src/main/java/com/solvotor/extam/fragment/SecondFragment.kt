/*
 * Second onboarding page. It inflates the shared fragment_getting_started layout and fills its
 * image and three text views with project-management content. It differs from ThirdFragment only
 * in the drawable and strings it sets.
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

class SecondFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_getting_started, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Content is set here rather than in the layout, so one layout serves every page; tv1, tv2
        // and tv3 get the short title, the tagline and the longer description, in that order.
        requireView().findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.screen_second)
        requireView().findViewById<TextView>(R.id.tv1).text = "Manage Projects"
        requireView().findViewById<TextView>(R.id.tv2).text = "Manage Employees, Expenses and Income Proficiently"
        requireView().findViewById<TextView>(R.id.tv3).text = "You will have a strong grip over projects’ costing, deadlines, budget targets, income, cash in hand with staff, cash at bank and on much more data."
    }
}
