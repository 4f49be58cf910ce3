package com.solvotor.extam.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.solvotor.extam.R
import com.solvotor.extam.data.AccountDataList

/**
 * The home dashboard of the main screen.
 */
class HomeFragment : Fragment() {

    companion object {
        var allowTransactionDays: Int = 0
        var accountDataList: AccountDataList? = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_home, container, false)
}
