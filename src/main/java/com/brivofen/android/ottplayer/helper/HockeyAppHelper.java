/*
 * Registers and unregisters the HockeyApp update check for one activity. The check points at
 * BuildConfig.UPDATE_URL with the stored app id, and updates are shown through the app's own
 * HockeyappUpdateFragment.
 */
package com.brivofen.android.ottplayer.helper;

import android.app.Activity;
import android.app.FragmentManager;

import com.brivofen.android.ottplayer.BuildConfig;
import com.brivofen.android.ottplayer.dialogfragments.HockeyappUpdateFragment;

import net.hockeyapp.android.UpdateFragment;
import net.hockeyapp.android.UpdateManager;
import net.hockeyapp.android.UpdateManagerListener;

@SuppressWarnings("unused")
public class HockeyAppHelper {
    private String mHockeyAppId;
    private Activity mActivity;
    private FragmentManager mFragmentManager;

    public HockeyAppHelper(FragmentManager fragmentManager, String appId, Activity mActivity) {
        mFragmentManager = fragmentManager;
        mHockeyAppId = appId;
        this.mActivity = mActivity;
    }

    public void unregisterUpdateManager() {
        UpdateManager.unregister();
        // Also drops the activity, so a later registerUpdateManager on this instance passes null
        // as the activity.
        mActivity = null;
    }


    public void registerUpdateManager() {
        // Drops any earlier registration before making a new one.
        UpdateManager.unregister();

        UpdateManager.register(mActivity,
                BuildConfig.UPDATE_URL,
                mHockeyAppId,
                new UpdateManagerListener() {
                    @Override
                    public Class<? extends UpdateFragment> getUpdateFragmentClass() {
                        return HockeyappUpdateFragment.class;
                    }
                },
                true);
    }
}
