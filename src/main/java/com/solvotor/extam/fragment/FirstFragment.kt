/*
 * First page of the getting-started screens. It inflates the shared fragment_getting_started
 * layout and, once the view exists, puts the first screen's image and its title, subtitle and
 * description into imageView, tv1, tv2 and tv3.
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

class FirstFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_getting_started, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireView returns the view inflated by onCreateView, because onViewCreated runs only
        // after that returns. These ids must also stay in the layout that FourthFragment fills.
        requireView().findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.screen_first)
        requireView().findViewById<TextView>(R.id.tv1).text = "Welcome"
        requireView().findViewById<TextView>(R.id.tv2).text = "Welcome to your virtual accountant"
        requireView().findViewById<TextView>(R.id.tv3).text =
            "Focus on your business, in real time we will tell you when your team is spending from anywhere in the world, " +
                    "how much you need to pay to your vendors, how much cash your employees having in their hand right now and " +
                    "how much you really earned."
    }
}
