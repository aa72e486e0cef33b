package com.brivofen.android.ottplayer.leanback.activity

import com.brivofen.android.ottplayer.base.BaseActivity

/**
 * The leanback screens' base. It is BaseActivity under the name those screens use, and adds
 * nothing to it.
 */
abstract class LeanbackActivity : BaseActivity()
