/*
 * Controls one mesh light node passed in through the intent and shows whether it is reachable.
 * initData reads the node and family, shows a loading state and asks the node for its on/off
 * state; a reply then queries brightness, and that reply queries colour temperature, each step
 * filling in the views. The on/off buttons send a command and query the node again, and the two
 * seek bars preview locally while dragging and send a value on release. After five seconds with no
 * state reply, the offline panel is shown, and the title-bar action opens the online or offline
 * detail screen.
 */
package com.brinovia.feasyhome.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.aop.SingleClick
import com.brinovia.feasyhome.app.AppActivity
import com.brinovia.feasyhome.base.BaseDialog
import com.brinovia.feasyhome.ui.dialog.MessageDialogs
import com.brinovia.fscmeshlib.blue.common.utils.MsgLogger
import com.brinovia.fscmeshlib.sdk.ExtendedNode
import com.brinovia.fscmeshlib.sdk.FMFamily
import com.brinovia.fscmeshlib.sdk.FMeshSDK
import com.brinovia.fscmeshlib.sdk.interfaces.LightBrightnessCallback
import com.brinovia.fscmeshlib.sdk.interfaces.LightStateCallback
import com.brinovia.fscmeshlib.sdk.interfaces.LightTemperatureCallback

class ControlLightActivity : AppActivity() {

    companion object {
        private const val TAG = "ControlLightActivity"
    }

    /**
     * Read from the "extendedNode" intent extra. If it is null, no status query runs, but the
     * buttons and seek bars still pass it to the control calls.
     */
    var extendedNode: ExtendedNode? = null
    /**
     * Set to true by the first successful on/off state reply and never reset here. Both the
     * delayed offline check and onRightClick read it.
     */
    private var isOnline = false

    /**
     * Read from the "family" extra and only forwarded to the detail screens.
     */
    private var mFamily: FMFamily? = null

    private val mSingleControlOnLightRl by lazy { findViewById<RelativeLayout>(R.id.single_control_on_light_rl) }
    private val mSingleControlOffLightRl by lazy { findViewById<RelativeLayout>(R.id.single_control_off_light_rl) }
    val mSingleControlLightBrightnessSeekbar by lazy { findViewById<SeekBar>(R.id.single_control_light_brightness_seekbar) }
    val mSingleControlLightBrightnessTv by lazy { findViewById<TextView>(R.id.single_control_light_brightness_tv) }
    val mSingleControlColorTemperatureSeekbar by lazy { findViewById<SeekBar>(R.id.single_control_color_temperature_seekbar) }
    val mSingleControlColorTemperatureTv by lazy { findViewById<TextView>(R.id.single_control_color_temperature_tv) }
    private val mSingleControlTurnOffLightBtn by lazy { findViewById<Button>(R.id.single_control_turn_off_light_btn) }
    private val mSingleControlTurnOnLightBtn by lazy { findViewById<Button>(R.id.single_control_turn_on_light_btn) }
    private val mSingleControlLightColorRl by lazy { findViewById<RelativeLayout>(R.id.single_control_light_color_rl) }
    val mSingleControlOnLightBackgroundIv by lazy { findViewById<ImageView>(R.id.single_control_on_light_background_iv) }
    private val mSingleControlOnLightYellowIv by lazy { findViewById<ImageView>(R.id.single_control_on_light_yellow_iv) }
    private val mSingleControlOnLightWhiteIv by lazy { findViewById<ImageView>(R.id.single_control_on_light_white_iv) }
    private val mShowDialogRl by lazy { findViewById<RelativeLayout>(R.id.show_dialog_rl) }
    private val mShowOfflineRl by lazy { findViewById<RelativeLayout>(R.id.show_offline_rl) }
    private val mShowOnlineRl by lazy { findViewById<RelativeLayout>(R.id.show_online_rl) }

    /**
     * Last temperature sent together with lightness. It is updated from the temperature bar,
     * including when the device reply sets the bar.
     */
    private var temperature = 0
    /**
     * Starts at 10, which is the same floor the brightness listener enforces, so a temperature
     * sent before any brightness change carries 10.
     */
    private var lightness = 10

    override fun getLayoutId(): Int {
        return R.layout.control_light_activity
    }

    @SingleClick
    override fun onClick(view: View) {
        // The UI is switched at once to the requested state. The status query that runs next may
        // change it again when the node replies.
        when (view.id) {
            R.id.single_control_turn_off_light_btn -> {
                sendOnOff(false)
                accessDeviceStatus()
                updateLightUI(false)
            }
            R.id.single_control_turn_on_light_btn -> {
                sendOnOff(true)
                accessDeviceStatus()
                updateLightUI(true)
            }
            // Informational dialog only; confirming it does nothing beyond closing.
            R.id.device_offline_detail_iv -> {
                MessageDialogs.Builder(this)
                    .setTitle(resources.getString(R.string.device_connect_fail))
                    .setMessage(resources.getString(R.string.device_connect_fail_tips))
                    .setConfirm(resources.getString(R.string.i_known),false)
                    .setListener(object : MessageDialogs.OnListener {
                        override fun onConfirm(dialog: BaseDialog?) {
                        }
                        
                    }).show()
            }
        }

    }

    override fun initView() {

        // These three ids match the branches handled in onClick.
        setOnClickListener(R.id.single_control_turn_off_light_btn)
        setOnClickListener(R.id.single_control_turn_on_light_btn)
        setOnClickListener(R.id.device_offline_detail_iv)

        /**
         * 亮度调节 SeekBar
         */
        mSingleControlLightBrightnessSeekbar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // This also fires when code sets the bar's progress, for example from the device
            // brightness reply, which is how lightness picks up the device value. Values under 10
            // are stored and shown as 10 while the bar stays where it is: progress 4 gives label
            // "10%" and alpha 0.1.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                lightness = seekBar!!.progress
                if (lightness < 10) {
                    lightness = 10
                    mSingleControlLightBrightnessTv?.text = "$lightness%"
                    mSingleControlColorTemperatureTv?.text = "$temperature%"
                    mSingleControlOnLightBackgroundIv?.alpha = lightness / 100f
                } else {
                    mSingleControlLightBrightnessTv?.text = "$lightness%"
                    mSingleControlColorTemperatureTv?.text = "$temperature%"
                    // Progress equals the current bar value here, so this does not move the bar.
                    mSingleControlLightBrightnessSeekbar?.progress = lightness
                    mSingleControlOnLightBackgroundIv?.alpha = lightness / 100f
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            // Release is the only point where brightness is sent. The same floor applies, so
            // releasing at 3 sends 10, and releasing at 60 sends 60.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                lightness = seekBar!!.progress
                if (lightness < 10) {
                    lightness = 10
                    mSingleControlLightBrightnessTv?.text = "$lightness%"
                    mSingleControlColorTemperatureTv?.text = "$temperature%"
                    mSingleControlOnLightBackgroundIv?.alpha = lightness / 100f
                    FMeshSDK.getInstance().controlDeviceLightLevel(extendedNode, lightness)
                } else {
                    mSingleControlLightBrightnessTv?.text = "$lightness%"
                    mSingleControlColorTemperatureTv?.text = "$temperature%"
                    mSingleControlLightBrightnessSeekbar?.progress = lightness
                    mSingleControlOnLightBackgroundIv?.alpha = lightness / 100f
                    FMeshSDK.getInstance().controlDeviceLightLevel(extendedNode, lightness )
                }
            }

        })

        /**
         * 色温 SeekBar
         */
        mSingleControlColorTemperatureSeekbar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Preview cross-fades the yellow and white images with no floor. For example, 30 gives
            // yellow alpha 0.3 and white alpha 0.7. Device replies that set this bar also land
            // here.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                temperature = progress
                mSingleControlLightBrightnessTv?.text = "$lightness%"
                mSingleControlColorTemperatureTv?.text = "$temperature%"
                mSingleControlOnLightYellowIv?.alpha = temperature / 100f
                mSingleControlOnLightWhiteIv?.alpha = 1 - (temperature / 100f)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            // Temperature is sent with the current lightness, so the node receives both values in
            // one call.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                temperature = seekBar!!.progress
                mSingleControlOnLightYellowIv?.alpha = temperature / 100f
                mSingleControlOnLightWhiteIv?.alpha = 1 - (temperature / 100f)
                mSingleControlLightBrightnessTv?.text = "$lightness%"
                mSingleControlColorTemperatureTv?.text = "$temperature%"
               FMeshSDK.getInstance().controlDeviceLightTemperature(
                    extendedNode,
                    lightness,
                    temperature
                )
            }

        })
    }


    /**
     * Runs a chain of queries: on/off state, then brightness, then temperature. Each step is
     * issued only from the previous step's success callback, so any failure shows a toast and
     * stops the rest of the chain.
     */
    private fun accessDeviceStatus() {
        FMeshSDK.getInstance()
            .accessDeviceLightOnOffStatus(extendedNode, object : LightStateCallback {
                override fun lightState(src: Int, isOnOff: Boolean) {
                    // Marking online here keeps the five-second check in initData from switching
                    // to the offline panel.
                    isOnline = true
                    hideDialog()
                    updateUI(true)
                    if (isOnOff) {
                        updateLightUI(true)
                    } else {
                        updateLightUI(false)
                    }

                    FMeshSDK.getInstance()
                        .accessDeviceLightLevel(extendedNode, object : LightBrightnessCallback {

                            override fun lightBrightnessLevel(src: Int, brightnessLevel: Int) {
                                mSingleControlLightBrightnessTv?.text = "$brightnessLevel%"
                                mSingleControlOnLightBackgroundIv?.alpha = brightnessLevel / 100f
                                // A level of 10 or less puts the bar at 0, while the label and
                                // alpha use the raw level. For example, 8 gives bar 0, label "8%"
                                // and alpha 0.08. If the bar moves, the brightness listener then
                                // clamps lightness to 10 and rewrites the label to "10%".
                                val brightnessProgress = when (brightnessLevel <= 10) {
                                    true -> 0
                                    false -> brightnessLevel
                                }
                                mSingleControlLightBrightnessSeekbar?.progress = brightnessProgress
                                // The temperature query is skipped when there is no node, although
                                // the earlier queries were already made with it.
                                if (extendedNode != null) {
                                    FMeshSDK.getInstance().accessDeviceLightTemperature(
                                        extendedNode,
                                        object : LightTemperatureCallback {
                                            override fun lightTemperatureLevel(
                                                src: Int,
                                                temperatureLevel: Int
                                            ) {
                                                // Negative readings are shown as 0. Setting the bar
                                                // runs the temperature listener, which updates
                                                // temperature and the image fades from this value.
                                                val shownTemperature =
                                                    if (temperatureLevel < 0) 0 else temperatureLevel
                                                mSingleControlColorTemperatureTv?.text =
                                                    "$shownTemperature%"
                                                mSingleControlColorTemperatureSeekbar?.progress =
                                                    shownTemperature
                                            }

                                            override fun lightTemperatureLevelFail(error: String?) {
                                                toast(error)
                                            }
                                        })
                                }
                            }

                            override fun lightBrightnessLevelFail(error: String?) {
                                toast(error)
                            }
                        })

                }

                override fun lightStateFail(error: String?) {
                    toast(error)
                }
            })
    }

    @SuppressLint("CheckResult")
    override fun initData() {

        // These keys must match the ones jump2OnlineDevice and jump2OfflineDevice put, so the
        // detail screens receive the same node.
        extendedNode = this.intent.getParcelableExtra<ExtendedNode>("extendedNode")

        mFamily = this.intent.getParcelableExtra("family")

        setTitle(extendedNode?.node_name)
        // The loading state stays until a state reply arrives or the delayed check below runs.
        showDialog()
        if (extendedNode != null) {
            accessDeviceStatus()
        }

        // After 5000 ms with no state reply, the loader is hidden and the offline panel is shown.
        // A reply that arrives later still switches to the online panel through updateUI(true).
        postDelayed(Runnable {
            if (!isOnline) { //如果没有在线,隐藏正在加载的dialog
                hideDialog()
                updateUI(false)
            }
        },5000)
    }

    /**
     * The loading panel is hidden in both branches, and exactly one of the online and offline
     * panels is visible afterwards.
     */
    private fun updateUI(isOnline: Boolean) {
        if (isOnline) {
            mShowDialogRl?.visibility = View.INVISIBLE
            mShowOnlineRl?.visibility = View.VISIBLE
            mShowOfflineRl?.visibility = View.INVISIBLE
        } else {
            mShowDialogRl?.visibility = View.INVISIBLE
            mShowOnlineRl?.visibility = View.INVISIBLE
            mShowOfflineRl?.visibility = View.VISIBLE
        }
    }

    @SuppressLint("CheckResult")
    override fun onRightClick(view: View) {
        super.onRightClick(view)
        // Before any state reply, isOnline is false, so the offline detail screen opens.
        if (isOnline) {
            jump2OnlineDevice()
        } else {
            jump2OfflineDevice()
        }
    }


    /**
     * Carries the same node and family extras this screen received, under the same keys.
     */
    private fun jump2OnlineDevice() {
        val mIntent = Intent(this, OnlineDeviceActivity::class.java)
        mIntent.putExtra("extendedNode", this.extendedNode)
        mIntent.putExtra("family", this.mFamily)
        startActivity(mIntent)
    }

    /**
     * Mirrors jump2OnlineDevice with the offline detail screen as the target.
     */
    private fun jump2OfflineDevice() {
        val mIntent = Intent(this, OfflineDeviceActivity::class.java)
        mIntent.putExtra("extendedNode", this.extendedNode)
        mIntent.putExtra("family", this.mFamily)
        startActivity(mIntent)
    }


    /**
     * When on, this shows the lit image, the colour controls and the turn-off button. When off, it
     * shows the unlit image and the turn-on button, so only the button for the opposite action is
     * visible.
     */
    private fun updateLightUI(isOnOff: Boolean) {
        if (isOnOff) {
            mSingleControlOnLightRl?.visibility = View.VISIBLE
            mSingleControlOffLightRl?.visibility = View.INVISIBLE
            mSingleControlLightColorRl?.visibility = View.VISIBLE
            mSingleControlTurnOffLightBtn?.visibility = View.VISIBLE
            mSingleControlTurnOnLightBtn?.visibility = View.INVISIBLE
        } else {
            mSingleControlOnLightRl?.visibility = View.INVISIBLE
            mSingleControlOffLightRl?.visibility = View.VISIBLE
            mSingleControlLightColorRl?.visibility = View.INVISIBLE
            mSingleControlTurnOffLightBtn?.visibility = View.INVISIBLE
            mSingleControlTurnOnLightBtn?.visibility = View.VISIBLE
        }
    }

    /**
     * The reply is only logged. The visible state comes from the accessDeviceStatus call that
     * onClick makes right after this, and the two branches differ only in the flag sent.
     */
    private fun sendOnOff(isOnOff: Boolean) {
        if (isOnOff) {
            FMeshSDK.getInstance()
                .controlDeviceLightOnOff(extendedNode, true, object : LightStateCallback {
                    override fun lightState(src: Int, isOnOff: Boolean) {
                        MsgLogger.d(TAG, "sendOnOff $src  $isOnOff")
                    }

                    override fun lightStateFail(error: String?) {
                        toast(error)
                    }

                })
        } else {
            FMeshSDK.getInstance().controlDeviceLightOnOff(extendedNode, false, object:LightStateCallback {
                override fun lightState(src: Int, isOnOff: Boolean) {
                    MsgLogger.d(TAG, "sendOnOff $src  $isOnOff")
                }

                override fun lightStateFail(error: String?) {
                    toast(error)
                }
            })
        }
    }
}
