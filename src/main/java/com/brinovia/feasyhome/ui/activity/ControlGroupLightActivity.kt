/*
 * Shows a control screen for one light group and sends its commands through FMeshSDK. initData
 * reads the group and family from the launching Intent, and initView wires the on/off buttons and
 * two seekbars and draws the "on" state. The shared fields lightness and temperature hold the
 * latest slider values. Each slider's release handler sends both values, so a temperature change
 * also carries the current brightness, and a brightness change carries the current temperature.
 * The title bar's right action passes the same two extras on to one of two group screens, chosen
 * by the group address.
 */
package com.brinovia.feasyhome.ui.activity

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
import com.brinovia.fscmeshlib.sdk.ExtendedGroup
import com.brinovia.fscmeshlib.sdk.FMFamily
import com.brinovia.fscmeshlib.sdk.FMeshSDK
import com.brinovia.fscmeshlib.sdk.repository.MeshRepository

class ControlGroupLightActivity : AppActivity() {

    private var mTurnOffLight: Button? = null
    private var mTurnOnLight: Button? = null
    private var mLightBrightness: SeekBar? = null
    private var mColorTemperature: SeekBar? = null
    private var mOnLight: RelativeLayout? = null
    private var mOffLight: RelativeLayout? = null
    private var mLightBrightnessRl: RelativeLayout? = null
    private var mColorTemperatureSeekbarTv: TextView? = null
    private var mLightBrightnessSeekbarTv: TextView? = null
    private var mOnLightBackgroundIv: ImageView? = null
    private var mOnLightYellowIv: ImageView? = null
    private var mOnLightWhiteIv: ImageView? = null

    private var extendedGroup: ExtendedGroup? = null
    private var family: FMFamily? = null

    /**
     * Starts at 10, and the brightness listener never lets it drop below 10, so brightness
     * commands from this screen are at least 10.
     */
    private var lightness = 10
    /**
     * Read as a percentage. The preview alphas divide it by 100.
     */
    private var temperature = 0

    companion object {
        private const val TAG = "ControlGroupLight"

    }

    override fun getLayoutId(): Int {

        return R.layout.control_group_light_activity
    }

    override fun initView() {
        mLightBrightness = findViewById(R.id.light_brightness_seekbar)
        mColorTemperature = findViewById(R.id.color_temperature_seekbar)
        mTurnOffLight = findViewById(R.id.turn_off_light_btn)
        mTurnOnLight = findViewById(R.id.turn_on_light_btn)
        mOnLight = findViewById(R.id.on_light_rl)
        mOffLight = findViewById(R.id.off_light_rl)
        mLightBrightnessRl = findViewById(R.id.light_brightness_rl)

        mColorTemperatureSeekbarTv = findViewById(R.id.color_temperature_seekbar_tv)
        mLightBrightnessSeekbarTv = findViewById(R.id.light_brightness_seekbar_tv)
        mOnLightBackgroundIv = findViewById(R.id.on_light_background_iv)
        mOnLightYellowIv = findViewById(R.id.on_light_yellow_iv)
        mOnLightWhiteIv = findViewById(R.id.on_light_white_iv)

        setOnClickListener(R.id.turn_off_light_btn)
        setOnClickListener(R.id.turn_on_light_btn)

        mLightBrightnessSeekbarTv?.text = "$lightness%"
        mColorTemperatureSeekbarTv?.text = "$temperature%"

        mLightBrightness?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // A progress below 10 is raised only in the field. The thumb is not moved back, so
                // a drag to 4 shows "10%" and alpha 0.1 while the thumb stays at 4.
                lightness = seekBar!!.progress
                if (lightness < 10) {
                    lightness = 10
                    mLightBrightnessSeekbarTv?.text = "$lightness%"
                    mColorTemperatureSeekbarTv?.text = "$temperature%"
                    // Preview brightness follows lightness / 100, so 55 gives alpha 0.55.
                    mOnLightBackgroundIv?.alpha = lightness / 100.0f
                } else {
                    mLightBrightnessSeekbarTv?.text = "$lightness%"
                    mColorTemperatureSeekbarTv?.text = "$temperature%"
                    mLightBrightness?.progress = lightness
                    mOnLightBackgroundIv?.alpha = lightness / 100.0f
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            // A command goes out only when the thumb is released, so one drag sends one
            // controlGroupLightLevel call, not one call per progress step.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                lightness = seekBar!!.progress
                if (lightness < 10) {
                    lightness = 10
                    mLightBrightnessSeekbarTv?.text = "$lightness%"
                    mColorTemperatureSeekbarTv?.text = "$temperature%"
                    mOnLightBackgroundIv?.alpha = lightness / 100.0f
                    // Sends the clamped 10 together with the current temperature.
                    FMeshSDK.getInstance().controlGroupLightLevel(extendedGroup, lightness, temperature)
                } else {
                    mLightBrightnessSeekbarTv?.text = "$lightness%"
                    mColorTemperatureSeekbarTv?.text = "$temperature%"
                    mLightBrightness?.progress = lightness
                    mOnLightBackgroundIv?.alpha = lightness / 100.0f
                    FMeshSDK.getInstance().controlGroupLightLevel(extendedGroup, lightness, temperature)
                }
            }
        })


        mColorTemperature?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // This handler only updates the preview and labels. Nothing is sent to the mesh while
            // dragging.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                temperature = progress
                mLightBrightnessSeekbarTv?.text = "$lightness%"
                mColorTemperatureSeekbarTv?.text = "$temperature%"
                // The yellow and white layers cross-fade. A temperature of 30 gives yellow alpha
                // 0.3 and white alpha 0.7.
                mOnLightYellowIv?.alpha = temperature / 100f
                mOnLightWhiteIv?.alpha = 1 - temperature / 100f
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            // Releasing sends the command and forces the "on" panel into view. It does not call
            // updateLightUI, so the button styling stays as it was.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                temperature = seekBar!!.progress
                mOnLight?.visibility = View.VISIBLE
                mOffLight?.visibility = View.GONE
                mOnLightYellowIv?.alpha = temperature / 100f
                mOnLightWhiteIv?.alpha = 1 - temperature / 100f
                mLightBrightnessSeekbarTv?.text = "$lightness%"
                mColorTemperatureSeekbarTv?.text = "$temperature%"
                // Sends the current lightness along with the new temperature.
                FMeshSDK.getInstance().controlGroupLightTemperature(extendedGroup, lightness, temperature)
            }

        })

        // The screen opens in the "on" state whatever state the group is really in, and no command
        // is sent here.
        updateLightUI(true)

    }

    override fun initData() {
        // These keys must match the ones that jump2DefaultGroupActivity and
        // jump2CustomGroupActivity put, since those screens receive the same extras.
        extendedGroup = intent.getParcelableExtra("extendedGroup")
        family = intent.getParcelableExtra("family")
        // Throws NullPointerException if the Intent has no "extendedGroup" extra.
        title = extendedGroup!!.group_name
    }

    @SingleClick
    override fun onClick(view: View) {
        // Each branch sends the command and then restyles the UI at once, without waiting for any
        // reply from the group.
        when (view.id) {
            R.id.turn_off_light_btn -> {
                sendOnOff(false)
                updateLightUI(false)
            }
            R.id.turn_on_light_btn -> {
                sendOnOff(true)
                updateLightUI(true)
            }
        }
    }

    /**
     * Routes to the default-group screen or the custom-group screen, depending on the group
     * address.
     */
    override fun onRightClick(view: View) {
        super.onRightClick(view)
        // MeshRepository.DEFAULT_GROUP_ADDRESS is the address of the default group
        if (extendedGroup?.group_address == MeshRepository.DEFAULT_GROUP_ADDRESS) {
            jump2DefaultGroupActivity()
        } else {
            jump2CustomGroupActivity()
        }
    }


    /**
     * Forwards the group and family under the same keys that initData reads.
     */
    private fun jump2DefaultGroupActivity() {
        val intent = Intent(this, DefaultGroupActivity::class.java)
        intent.putExtra("extendedGroup", extendedGroup)
        intent.putExtra("family", family)
        startActivity(intent)
    }

    /**
     * Same extras as jump2DefaultGroupActivity, but it opens CustomGroupActivity.
     */
    private fun jump2CustomGroupActivity() {
        val intent = Intent(this, CustomGroupActivity::class.java)
        intent.putExtra("extendedGroup", extendedGroup)
        intent.putExtra("family", family)
        startActivity(intent)
    }

    /**
     * Both branches pass the flag straight through, so this works the same as
     * controlGroupLightOnOff(extendedGroup, isOnOff).
     */
    private fun sendOnOff(isOnOff: Boolean) {
        if (isOnOff) {
            FMeshSDK.getInstance().controlGroupLightOnOff(extendedGroup, true)
        } else {
            FMeshSDK.getInstance().controlGroupLightOnOff(extendedGroup, false)
        }
    }

    /**
     * Switches between the "on" preview with the brightness controls and the "off" preview, and
     * swaps the button backgrounds and text colors. The color temperature seekbar is not touched
     * in either branch.
     */
    private fun updateLightUI(isOnOff: Boolean) {
        if (isOnOff) {
            mLightBrightness?.visibility = View.VISIBLE
            mOnLight?.visibility = View.VISIBLE
            mLightBrightnessRl?.visibility = View.VISIBLE
            mOffLight?.visibility = View.GONE
            // Only the "on" branch sets the yellow layer's visibility. Its alpha still comes from
            // the temperature listener.
            mOnLightYellowIv?.visibility = View.VISIBLE
            mTurnOnLight?.background = resources.getDrawable(R.drawable.turn_on_light_bg)
            mTurnOnLight?.setTextColor(resources.getColor(R.color.silabs_blue))
            mTurnOffLight?.background = resources.getDrawable(R.drawable.turn_off_light_bg)
            mTurnOffLight?.setTextColor(resources.getColor(R.color.silabs_blue))
        } else {
            mLightBrightness?.visibility = View.GONE
            mOnLight?.visibility = View.GONE
            mLightBrightnessRl?.visibility = View.GONE
            // Only the "off" branch sets the turn-on button's visibility.
            mTurnOnLight?.visibility = View.VISIBLE
            mOffLight?.visibility = View.VISIBLE
            mTurnOnLight?.background = resources.getDrawable(R.drawable.turn_on_light)
            mTurnOnLight?.setTextColor(resources.getColor(R.color.white))
            mTurnOffLight?.background = resources.getDrawable(R.drawable.turn_on_light_bg)
            mTurnOffLight?.setTextColor(resources.getColor(R.color.silabs_blue))
        }
    }


    /**
     * Only calls super. This class registers no SDK callbacks, so there is nothing of its own to
     * release here.
     */
    override fun onDestroy() {
        super.onDestroy()
    }
}
