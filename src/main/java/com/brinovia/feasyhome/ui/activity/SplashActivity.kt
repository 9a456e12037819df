/*
 * Shows a splash screen with a five-second countdown on a label that also lets the user skip the
 * wait. The countdown ending, a tap on the label or the Back key all lead to firstIn. If the
 * stored "firstDialog" flag is false, firstIn shows a consent dialog; otherwise it opens
 * HomeActivity at once. Agreeing stores the flag and opens HomeActivity, while refusing closes the
 * splash. Once mFirstDialogFragment is set, it serves as a guard: later firstIn calls return early
 * and onRestart does not restart the timer.
 */
package com.brinovia.feasyhome.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.CountDownTimer
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.app.AppActivity
import com.brinovia.feasyhome.ui.dialog.FirstDialogFragment
import com.brinovia.feasyhome.utils.getBool
import com.brinovia.feasyhome.utils.putBool
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import timber.log.Timber

class SplashActivity : AppActivity() {

    private var mLauncherImage: AppCompatImageView? = null

    var mToMain: TextView? = null

    companion object {
        private const val TAG = "SplashActivity"
    }

    override fun getLayoutId(): Int {
        return R.layout.splash_activity
    }

    override fun initView() {
        mLauncherImage = findViewById(R.id.lanch_img)
        mToMain = findViewById(R.id.toMain)

        // Lay out the content behind the system bars
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false)
            } else {
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
            }
        } catch (e: NoSuchMethodError) {
            // Used when setDecorFitsSystemWindows is missing at runtime, so the older flag still
            // lays the content out behind the bars.
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
        }

        window.statusBarColor = Color.TRANSPARENT

        countDownTimer.start()

        mToMain!!.setOnClickListener {
            countDownTimer.cancel()
            firstIn()
        }
    }

    /**
     * Created on first use in initView. It runs 5000 ms in total and ticks every 1000 ms.
     */
    private val countDownTimer: CountDownTimer by lazy {
        object : CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 3800 ms left shows "3s | Close".
                mToMain!!.text = "${millisUntilFinished / 1000}s | Close"
            }

            override fun onFinish() {
                countDownTimer.cancel()
                firstIn()
            }
        }
    }

    /**
     * Setting this field marks that firstIn has run, whether the dialog was shown or the jump was
     * made.
     */
    lateinit var mFirstDialogFragment: FirstDialogFragment

    private fun firstIn() {
        // The timer end, a tap and the Back key can all arrive, so only the first call goes on,
        // and no second dialog or HomeActivity is started.
        if (::mFirstDialogFragment.isInitialized) {
            return
        }

        // Because the default is false, a fresh install with no stored value shows the dialog.
        val firstStart = getBool(this, "firstDialog", false);
        mFirstDialogFragment = FirstDialogFragment()

        if (!mFirstDialogFragment.isAdded) {
            if (!firstStart) {
                mFirstDialogFragment.setOnAgree {
                    // Stored before the jump, so later launches skip the dialog and go straight to
                    // HomeActivity.
                    putBool(this, "firstDialog", true)

                    Timber.d("onAgree data => ${getBoolean("firstDialog", false)}")
                    mFirstDialogFragment.dismiss()
                    jump2Main()

                }

                mFirstDialogFragment.setOnRefuse {
                    finish()
                }

                mFirstDialogFragment.show(supportFragmentManager, "firstDialog")
            } else {
                jump2Main()
            }
        }
    }

    private fun jump2Main() {
        val intent = Intent(this, HomeActivity::class.java)
        startActivity(intent)
        finish()
    }


    override fun createStatusBarConfig(): ImmersionBar {
        return super.createStatusBarConfig()
                .hideBar(BarHide.FLAG_HIDE_BAR) // 隐藏状态栏和导航栏
    }

    override fun initData() {

    }

    override fun initActivity() {
        // When a launcher MAIN intent reaches a splash that is not the task root, the task already
        // holds activities, so this extra splash finishes instead of stacking on top.
        if (!isTaskRoot) {
            val intent: Intent? = intent
            if (intent != null) {
                val action = intent.action
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && Intent.ACTION_MAIN == action
                ) {
                    finish()
                    return
                }
            }
        }
        super.initActivity()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                countDownTimer.cancel()
                firstIn()
            }
            else -> {
                return super.onKeyDown(keyCode, event)
            }
        }
        // After a Back press the countdown is cancelled and firstIn runs instead of the default
        // handling.
        return false
    }

    /**
     * The countdown stops while the splash is out of sight, so its end cannot show the dialog
     * after the state was saved; it starts again when the splash comes back, unless the dialog or
     * the jump already happened.
     */
    override fun onStop() {
        super.onStop()
        countDownTimer.cancel()
    }

    override fun onRestart() {
        super.onRestart()
        if (!::mFirstDialogFragment.isInitialized) {
            countDownTimer.start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        countDownTimer.cancel()
    }

    /**
     * Left empty, so the default back handling never closes the splash.
     */
    override fun onBackPressed() {

    }
}
