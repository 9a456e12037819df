/*
 * Shows an agreement text in a web view. initView reads the "type" extra (1 picks the user
 * agreement title, anything else the privacy one) and passes it to request, which fetches a URL on
 * the IO dispatcher. On success the URL is loaded into the web view on the main thread. A null
 * response, a non-200 code or a thrown exception shows an error dialog instead.
 */
package com.brinovia.feasyhome.ui.activity

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.app.AppActivity
import com.brinovia.feasyhome.network.DeviceNetwork
import com.brinovia.feasyhome.network.ProtocolParams
import com.brinovia.feasyhome.network.ProtocolResponse
import com.brinovia.feasyhome.view.MyWebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

class AgreementActivity : AppActivity() {

    var mMyWebView: MyWebView? = null

    var type: Int = 0

    override fun getLayoutId(): Int {
        return R.layout.agreement_activity
    }

    override fun initView() {
        setLeftIcon(R.drawable.back)
        mMyWebView = findViewById<MyWebView>(R.id.myWebView)
        // A missing extra defaults to 0, so the screen shows the privacy agreement.
        type = intent.getIntExtra("type", 0)
        if (type == 1) {
            setTitle(getString(R.string.user_agreement))
        } else {
            setTitle(getString(R.string.privacy_agreement))
        }
        request(type)
    }

    override fun initData() {
    }

    private fun request(type: Int) {
        val params = ProtocolParams("home", type)

        lifecycleScope.launch(Dispatchers.IO) {

            var protocolResponse: ProtocolResponse? = null

            try {

                try {
                    // Only the first configured locale counts; a language code ending in "zh"
                    // selects the "cn" text, any other selects "en".
                    val language = resources.configuration.locales[0].language

                    protocolResponse = if (language.endsWith("zh")) {
                        DeviceNetwork.getProtocol(params, "cn")
                    } else {
                        DeviceNetwork.getProtocol(params, "en")
                    }
                } catch (e: Exception) {
                    // fall back to the English text if the localized request fails
                    protocolResponse = DeviceNetwork.getProtocol(params, "en")
                }

                // A response counts as usable only when it is non-null with code exactly 200.
                if (protocolResponse != null && protocolResponse.code == 200) {

                    launch(Dispatchers.Main) {
                        val url = protocolResponse.data.url

                        Timber.e("AgreementActivity $url")

                        // initView sets mMyWebView before it calls request, so the web view is
                        // already assigned when this runs.
                        mMyWebView!!.setUrl(url)
                    }
                } else {
                    launch(Dispatchers.Main) {
                        val dialog: AlertDialog = AlertDialog.Builder(this@AgreementActivity)
                            .setTitle(R.string.error)
                            .setMessage(getString(R.string.network_error))
                            .setIcon(R.mipmap.logo)
                            .setNegativeButton(R.string.close, null)
                            .create()
                        dialog.show()
                    }
                }

            } catch (e: Exception) {

                // This also catches a failure of the English fallback request, giving the same
                // dialog as a bad response.
                launch(Dispatchers.Main) {
                    val dialog: AlertDialog = AlertDialog.Builder(this@AgreementActivity)
                        .setTitle(R.string.error)
                        .setMessage(getString(R.string.network_error))
                        .setIcon(R.mipmap.logo)
                        .setNegativeButton(R.string.close, null)
                        .create()
                    dialog.show()
                }

            }

        }

    }

}
