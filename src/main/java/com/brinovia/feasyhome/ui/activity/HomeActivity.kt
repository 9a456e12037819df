/*
 * Hosts the three main tabs in a ViewPager2 that a bottom navigation bar drives. The starting tab
 * comes from the "position" extra that activityStart writes. Swiping is turned off, so pages
 * change only through the navigation listener, which maps menu ids to page indices 0, 1 and 2.
 * initView installs the adapter and the listener before it sets selectedItemId, so the first
 * selection also goes through that listener and moves the pager.
 */
package com.brinovia.feasyhome.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.app.AppActivity
import com.brinovia.feasyhome.ui.fragment.GroupControlFragment
import com.brinovia.feasyhome.ui.fragment.MyFragment
import com.brinovia.feasyhome.ui.fragment.SingleControlFragment
import com.google.android.material.bottomnavigation.BottomNavigationView

class HomeActivity : AppActivity() {

    companion object {
        private const val TAG = "HomeActivity"
        /**
         * Position 0 opens the single tab, 1 the group tab, and any other value the my tab.
         */
        fun activityStart(context: Context, position: Int) {
            context.startActivity(Intent(context, HomeActivity::class.java).apply {
                putExtra("position", position)
            })
        }
    }

    private val viewPager2: ViewPager2? by lazy { findViewById(R.id.viewPager2) }

    private val navigationBar: BottomNavigationView? by lazy { findViewById(R.id.navigation_bar) }

    override fun getLayoutId(): Int = R.layout.home_activity

    override fun initData() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SingleControlFragment.newInstance()
    }

    override fun initView() {
        // A new fragment is built each time the adapter asks for a page; FragmentStateAdapter ties
        // the fragments to this activity.
        viewPager2!!.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int {
                return 3
            }

            override fun createFragment(position: Int): Fragment {
                return when (position) {
                    0 -> SingleControlFragment.newInstance()
                    1 -> GroupControlFragment.newInstance()
                    else -> MyFragment.newInstance()
                }
            }

        }
        // Keeps one page on each side of the current page alive. From page 1 all three pages stay
        // alive; from page 0 only pages 0 and 1 do.
        viewPager2!!.offscreenPageLimit = 1
        // Turns off swiping so the pager cannot drift away from the item chosen in the navigation
        // bar.
        viewPager2!!.isUserInputEnabled = false
        navigationBar!!.setOnNavigationItemSelectedListener {
            val page = when (it.itemId) {
                R.id.single -> 0
                R.id.group -> 1
                else -> 2
            }
            // Jumps straight to the page without a smooth scroll. Returning true marks the item as
            // selected.
            viewPager2!!.setCurrentItem(page, false)
            return@setOnNavigationItemSelectedListener true
        }
        // A missing extra defaults to 0, which opens the single tab.
        val position = intent.getIntExtra("position", 0)
        // For example, position 5 maps to R.id.my, and the listener then turns that into page 2.
        navigationBar!!.selectedItemId = when (position) {
            0 -> R.id.single
            1 -> R.id.group
            else -> R.id.my
        }
    }




}
