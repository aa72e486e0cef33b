/*
 * Loads Typeface objects from the app's fonts asset folder, chosen by the nested FontType enum.
 * getInstance keeps one shared instance built from the first context it receives; later calls
 * return that instance and ignore their argument. LIGHT and BOLD read their asset once and then
 * reuse the stored Typeface. MONTSERRAT_REGULAR, MONTSERRAT_BOLD and both Blogger types create a
 * new Typeface on every call.
 */
package com.brivofen.android.ottplayer.managers;

import android.content.Context;
import android.graphics.Typeface;

public class FontManager {

    private static FontManager instance;
    private Context context;

    /**
     * Each field stays null until its case first runs, then holds the Typeface loaded for that
     * case.
     */
    private Typeface openSansRegular, openSansLight, montserratBold;

    /**
     * Because this constructor is public, calling it directly gives an instance separate from the
     * shared one, with its own empty font fields.
     */
    public FontManager(Context context) {
        this.context = context;
    }

    public static FontManager getInstance(Context context) {

        if (instance == null) {
            instance = new FontManager(context);
        }
        return instance;
    }

    /**
     * Every asset is read through the application context's AssetManager. A null fontType throws
     * NullPointerException at the switch, as any Java switch on an enum does.
     */
    public Typeface getFont(FontType fontType){
        switch (fontType){
            case REGULAR:
                if (openSansRegular == null){
                    openSansRegular = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/OpenSans-Regular.ttf");
                }
                return Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/Montserrat-Regular.ttf");

            case LIGHT:
                if (openSansLight == null){
                    openSansLight = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/OpenSans-Light.ttf");
                }
                return openSansLight;

            case BOLD:
                if (montserratBold == null){
                    montserratBold = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/Montserrat-Bold.ttf");
                }
                return montserratBold;

            case MONTSERRAT_REGULAR:
                return Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/Montserrat-Regular.ttf");

            case BLOGGER_ITALIC:
                return Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/Blogger Sans-Italic.ttf");

            case MONTSERRAT_BOLD:
                return Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/Montserrat-Bold.ttf");

            case BLOGGER_ITALIC_BOLD:
                return Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/Blogger Sans-Bold Italic.ttf");

            default:
                if (openSansRegular == null){
                    openSansRegular = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/OpenSans-Regular.ttf");
                }
                return Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/Montserrat-Regular.ttf");
        }
    }

    public enum FontType{
        REGULAR,
        LIGHT,
        BOLD,
        MONTSERRAT_REGULAR,
        BLOGGER_ITALIC,
        MONTSERRAT_BOLD,
        BLOGGER_ITALIC_BOLD
    }
}
