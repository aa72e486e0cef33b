// Stand-in for StyleableToast (com.muddzdev:styleabletoast), which is not served here. The builder
// takes the styling calls the app makes and shows a plain android Toast with the text.
package com.muddzdev.styleabletoastlibrary;

import android.content.Context;
import android.widget.Toast;

public class StyleableToast {

    public static class Builder {
        private final Context context;
        private String text;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder backgroundColor(int color) {
            return this;
        }

        public Builder textColor(int color) {
            return this;
        }

        public Builder textBold() {
            return this;
        }

        public Builder cornerRadius(int radius) {
            return this;
        }

        public Builder iconEnd(int iconId) {
            return this;
        }

        public void show() {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }
}
