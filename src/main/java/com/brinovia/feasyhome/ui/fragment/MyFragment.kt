/*
 * Inflates my_fragment and attaches click handlers directly to its two row views, each starting an
 * activity with an explicit Intent. The fragment keeps no state of its own.
 */
package com.brinovia.feasyhome.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.ui.activity.AboutActivity
import com.brinovia.feasyhome.ui.activity.FamilyManagerActivity

/**
 * The "my" tab of HomeActivity: one row per screen reached from here, the family management and
 * the about screen.
 */
class MyFragment : Fragment() {

    companion object {
        /**
         * Needs no arguments because the fragment reads nothing from a Bundle.
         */
        fun newInstance(): Fragment = MyFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.my_fragment, container, false)
        view.findViewById<View>(R.id.my_family_manager_tv).setOnClickListener {
            // Each tap starts a new instance of the activity from the fragment's context.
            startActivity(Intent(requireContext(), FamilyManagerActivity::class.java))
        }
        view.findViewById<View>(R.id.my_about_tv).setOnClickListener {
            startActivity(Intent(requireContext(), AboutActivity::class.java))
        }
        return view
    }
}
