package com.brivofen.android.ottplayer.leanback.activity

import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.base.BaseActivity

/**
 * The leanback screens' base. It is BaseActivity under the name those screens use; while in front
 * it is the activity MHApi's requests show their dialogs and toasts on, as MainActivity does.
 */
abstract class LeanbackActivity : BaseActivity() {

    override fun onResume() {
        super.onResume()
        // The welcome screen comes before the login has set MHApi up.
        if (MHApi.isInitialized()) MHApi.getInstance().registerActivity(this)
    }

    override fun onPause() {
        super.onPause()
        if (MHApi.isInitialized()) MHApi.getInstance().unregisterActivity()
    }
}
