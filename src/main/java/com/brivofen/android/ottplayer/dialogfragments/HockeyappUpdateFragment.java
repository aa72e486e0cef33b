/*
 * Reduces the HockeyApp version-info JSON array to its first entry, both when newInstance builds
 * the arguments and on first creation in onCreate.
 */
package com.brivofen.android.ottplayer.dialogfragments;

import android.os.Bundle;

import net.hockeyapp.android.UpdateFragment;

import org.json.JSONArray;

/**
 * <h3>Description</h3>
 *
 * <p>
 * An UpdateFragment that keeps only the first entry of the version info.
 * <p>
 **/
public class HockeyappUpdateFragment extends UpdateFragment {

    /**
     * Removes entries from the last down to index 1, so a three-entry array keeps only index 0.
     * One or zero entries return the input unchanged, and input that fails to parse gives an empty
     * string.
     */
    private static String stripVersionInfo(String VersionInfo) {
        String versionInfo = VersionInfo;

        try {

            JSONArray object = new JSONArray(VersionInfo);
            if( object.length() > 1) {
                for (int i=object.length()-1;i>0;i--) object.remove(i);
                versionInfo = object.toString();
            }

        } catch(Exception e){
            versionInfo = "";
        }

        return versionInfo;
    }

    public static UpdateFragment newInstance(String versionInfo, String urlString, boolean dialog ) {
        versionInfo = stripVersionInfo( versionInfo );

        // An empty string comes only from a parse failure, so an empty JSON array still yields a
        // fragment.
        if( versionInfo.compareTo("") == 0) return null; //we dont have update info
        Bundle args = new Bundle();
        args.putString( "url", urlString );
        args.putString( "versionInfo",  versionInfo);
        args.putBoolean( "dialog", dialog );

        UpdateFragment fragment = new UpdateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Runs only on first creation, since a recreated fragment already holds stripped
        // arguments; stripping comes before super.onCreate, so the superclass sees the reduced
        // value.
        if (bundle == null) {
            String version_info = getArguments().getString("versionInfo", "");
            version_info = stripVersionInfo( version_info );
            getArguments().putString( "versionInfo", version_info );
        }
        super.onCreate(bundle);
    }

}
