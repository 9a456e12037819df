/*
 * Shows the app version, opens the two agreement pages, and hides a log viewer behind rapid taps
 * on the app icon. The icon listener keeps clickTime and clickCount between taps and calls openLog
 * once the count reaches seven. openLog reads two manifest meta-data flags and, from them, starts
 * a notification service, a floating window, or both.
 */
package com.brinovia.feasyhome.ui.activity

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.View.OnClickListener
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.NotificationManagerCompat
import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.app.AppActivity
import com.brinovia.feasyhome.utils.logcat.FloatingLifecycle
import com.brinovia.feasyhome.utils.logcat.LogcatConfig
import com.brinovia.feasyhome.utils.logcat.LogcatService
import com.brinovia.feasyhome.utils.logcat.LogcatUtils

/**
 *    desc   : 关于
 */
class AboutActivity : AppActivity() {

    companion object {
        const val TAG = "AboutActivity"
    }

    /**
     * Taps counted in the current run; a tap within 500 ms of the previous one raises it, and it
     * goes back to 0 on a slower tap or after launching.
     */
    private var clickCount: Int = 0
    private var clickTime: Long = 0;
    private val versionTv: AppCompatTextView? by lazy { findViewById(R.id.version_tv) }

    private val iconAiv: AppCompatImageView? by lazy { findViewById(R.id.icon_aiv) }

    private val privacyText: AppCompatTextView? by lazy { findViewById(R.id.privacyText) }
    private val userText: AppCompatTextView? by lazy { findViewById(R.id.userText) }

    /**
     * Manifest meta-data keys read by openLog; openLog treats an absent key differently from
     * false.
     */
    private val META_DATA_LOGCAT_NOTIFY_ENTRANCE = "LogcatNotifyEntrance"
    private val META_DATA_LOGCAT_WINDOW_ENTRANCE = "LogcatWindowEntrance"

    override fun initView() {
        versionTv?.text = resources.getString(R.string.version, packageCode());
    }

    override fun initData() {
        // Tapping the icon seven times in quick succession starts the log viewer
        iconAiv!!.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                if (clickTime == 0L) {
                    clickTime = System.currentTimeMillis()
                }
                // The first tap ever is compared with itself, so it counts as 1 and seven quick
                // taps open the log. A tap after a pause over 500 ms counts as 0, so a run started
                // after a pause needs eight taps.
                if (System.currentTimeMillis() - clickTime > 500) {
                    clickCount = 0
                } else {
                    clickCount += 1
                }

                clickTime = System.currentTimeMillis()
                if (clickCount >= 7) {
                    clickCount = 0
                    toast(getString(R.string.start_logcat_service))
                    openLog()
                }
            }
        })

        privacyText!!.setOnClickListener {
            val intent = Intent(this, AgreementActivity::class.java)
            // The two links differ only in this extra: type 2 for the privacy link and type 1 for
            // the user link.
            intent.putExtra("type", 2)
            startActivity(intent)
        }
        userText!!.setOnClickListener {
            val intent = Intent(this, AgreementActivity::class.java)
            intent.putExtra("type", 1)
            startActivity(intent)
        }
    }


    /**
     * Returns the installed versionName, or null if the package lookup fails.
     */
    private fun packageCode(): String? {
        val manager: PackageManager = packageManager
        var code: String? = null
        try {
            val info = manager.getPackageInfo(packageName, 0)
            code = info.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return code
    }


    private fun openLog() {
        val application: Context = applicationContext
        var isOpenLogNotify = LogcatUtils.getMetaBooleanData(application, META_DATA_LOGCAT_NOTIFY_ENTRANCE)
        var isOpenLogWindow = LogcatUtils.getMetaBooleanData(application, META_DATA_LOGCAT_WINDOW_ENTRANCE)

        //如果都没有配置，就根据权限情况默认开启一个
        if (isOpenLogNotify == null && isOpenLogWindow == null) {
            if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                isOpenLogNotify = true
            } else {
                isOpenLogWindow = true
            }
        }
        if (isOpenLogNotify != null && isOpenLogNotify) {
            LogcatConfig.init(applicationContext)
            startService(Intent(this, LogcatService::class.java))
        }
        if (isOpenLogWindow != null && isOpenLogWindow) {
            // The floating window needs an Application; otherwise an error toast is shown instead.
            if (application is Application) {
                FloatingLifecycle.with(application)
            } else {
                toast(R.string.logcat_launch_error)
            }
        }
    }

    override fun getLayoutId() = R.layout.about_activity
}
