package com.ixbevan.borough;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.util.Collections;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Base of both screens: the saved preferences, the app's colours and the small view helpers that
 * the game screen builds its views with.
 */
public abstract class NativeActivity extends ComponentActivity {
    final int paper = 0xFFF7F3EA, ink = 0xFF1D1B18, card = 0xFFFFFFFF;
    SharedPreferences prefs;
    /** True when the system's animator duration scale is 0, i.e. animations are off. */
    boolean quiet;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences("borough", MODE_PRIVATE);
        quiet = Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
    }

    /** The app ships English only, so the text comes back as given. */
    static String tr(String text) { return text; }

    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    void setRoot(View root) { root.setFitsSystemWindows(true); root.setBackgroundColor(paper); setContentView(root); }

    LinearLayout column() { LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); return box; }

    LinearLayout row() { LinearLayout box = new LinearLayout(this); box.setGravity(Gravity.CENTER_VERTICAL); return box; }

    TextView text(String value, int sp, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color); return view; }

    /** A rounded button of the card colour with the translated label. */
    View button(String label, Runnable action) {
        TextView view = text(tr(label), 16, ink);
        view.setGravity(Gravity.CENTER); view.setPadding(dp(20), dp(12), dp(20), dp(12));
        interactive(view, card, 22, action);
        return view;
    }

    /** Adds the child to the box with a gap of the given dp below it. */
    void spaced(LinearLayout box, View child, int gap) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        params.bottomMargin = dp(gap);
        box.addView(child, params);
    }

    /** Gives the view a rounded background of the colour that darkens while pressed, and the action. */
    void interactive(View view, int color, int radius, Runnable action) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color); shape.setCornerRadius(dp(radius));
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33000000), shape, null));
        view.setClickable(true); view.setFocusable(true);
        view.setOnClickListener(v -> action.run());
    }

    /** Hands the saved favourites and the quiet setting to the games as cookies on the games host. */
    void writePreferencesToWeb() {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://games.example", "favourites=" + String.join("|", prefs.getStringSet("favourites", Collections.emptySet())));
        cookies.setCookie("https://games.example", "quiet=" + (quiet ? "1" : "0"));
    }
}
