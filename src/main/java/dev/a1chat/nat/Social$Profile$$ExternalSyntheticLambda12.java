/*
 * Click listener that keeps a Social.Profile and four values fixed at construction, and on every
 * click passes them, with the clicked view, to that profile's
 * _lambda$draw$6$dev_a1chat_nat_Social$Profile method.
 */
package dev.a1chat.nat;

import android.view.View;

import org.json.JSONObject;

public final class Social$Profile$$ExternalSyntheticLambda12 implements View.OnClickListener {
    public final Social.Profile f$0;
    public final boolean f$1;
    public final String f$2;
    public final String f$3;
    public final JSONObject f$4;

    public Social$Profile$$ExternalSyntheticLambda12(Social.Profile profile, boolean flag, String firstText,
            String secondText, JSONObject data) {
        f$0 = profile;
        f$1 = flag;
        f$2 = firstText;
        f$3 = secondText;
        f$4 = data;
    }

    @Override
    public final void onClick(View view) {
        f$0._lambda$draw$6$dev_a1chat_nat_Social$Profile(f$1, f$2, f$3, f$4, view);
    }
}
