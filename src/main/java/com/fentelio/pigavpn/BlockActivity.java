/*
 * Builds a full-screen block page for one package entirely in code. onCreate reads the intent
 * extras "package" and "kind", plus "name", "until", "used" and "limit" for some kinds. It looks
 * up that app's label and icon, then uses kind to pick the title, the reason line and the extra
 * control at the bottom. Every visible string comes from AppGuard.INSTANCE.text by key, with an
 * inline English fallback. Back and the close button both leave through goHome, while the ask-more
 * button records a request with AppGuard and opens this app instead.
 */
package com.fentelio.pigavpn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.random.Random;
import kotlin.text.StringsKt;

public final class BlockActivity extends Activity {
    /**
     * Starts the home launcher and then finishes this page, so leaving never drops the user back
     * into the task that was blocked.
     */
    private final void goHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Passes i through TypedValue.applyDimension in dp units with the current display metrics,
     * then truncates to int; every size, margin and padding on the page goes through this.
     */
    private static final int dp(BlockActivity blockActivity, int i) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, i, blockActivity.getResources().getDisplayMetrics());
    }

    /**
     * Routes a key and its fallback to AppGuard.INSTANCE.text, so each label can be replaced by
     * key without touching the layout code.
     */
    private static final String text(BlockActivity blockActivity, String str, String str2) {
        return AppGuard.INSTANCE.text(blockActivity, str, str2);
    }

    @Override
    public void onBackPressed() {
        goHome();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A missing "package" becomes an empty string and a missing "kind" becomes "always";
        // together they select the generic title and the reason_always text.
        String stringExtra = getIntent().getStringExtra("package");
        if (stringExtra == null) {
            stringExtra = "";
        }
        String pkg = stringExtra;
        String stringExtra2 = getIntent().getStringExtra("kind");
        if (stringExtra2 == null) {
            stringExtra2 = "always";
        }
        String kind = stringExtra2;
        PackageManager packageManager = getPackageManager();
        // The blocked package may be missing; fall back to its package name then
        ApplicationInfo applicationInfo;
        // Any failure here, including an uninstalled or empty package name, leaves applicationInfo
        // null, so appName falls back to the raw package string and the large icon below gets no
        // drawable.
        try {
            applicationInfo = packageManager.getApplicationInfo(pkg, 0);
        } catch (Throwable e) {
            applicationInfo = null;
        }
        String appName = applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo).toString() : pkg;
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setPadding(dp(this, 28), dp(this, 56), dp(this, 28), dp(this, 28));
        linearLayout.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor("#1B1840"), Color.parseColor("#0A0A1A")}));
        // Header row showing this app's own launcher icon and name, independent of which package
        // is blocked.
        LinearLayout linearLayout2 = new LinearLayout(this);
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout2.setGravity(Gravity.CENTER);
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.mipmap.ic_launcher);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dp(this, 40), dp(this, 40));
        layoutParams.rightMargin = dp(this, 10);
        imageView.setLayoutParams(layoutParams);
        linearLayout2.addView(imageView);
        TextView textView = new TextView(this);
        textView.setText("NovaShield");
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(22.0f);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        linearLayout2.addView(textView);
        linearLayout.addView(linearLayout2);
        // Weighted spacer: its 0.6 against the 1.0 spacer after the thought card splits the spare
        // height, so the content sits above centre and the buttons are pushed to the bottom.
        linearLayout.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 0.6f));
        ImageView imageView2 = new ImageView(this);
        imageView2.setImageDrawable(applicationInfo != null ? packageManager.getApplicationIcon(applicationInfo) : null);
        // The blocked app's icon is drawn dimmed; when its lookup failed, this view stays empty
        // but still takes its fixed size.
        imageView2.setAlpha(0.55f);
        imageView2.setLayoutParams(new LinearLayout.LayoutParams(dp(this, 64), dp(this, 64)));
        linearLayout.addView(imageView2);
        TextView textView2 = new TextView(this);
        String title;
        // Each case re-checks equals because different strings can share a hash code; any kind
        // that matches none of protect, bedtime or focus, such as "schedule", "limit" or "always",
        // gets the generic title.
        switch (kind.hashCode()) {
            case -309012785:
                if (kind.equals("protect")) {
                    title = text(this, "protect_title", "These settings are protected");
                    break;
                }
                // The generic title substitutes the app label, e.g. kind "limit" with appName
                // "Chess" and the default text gives "Let's take a break from Chess".
                title = StringsKt.replace(text(this, "title", "Let's take a break from {app}"), "{app}", appName, false);
                break;
            case -231495986:
                if (kind.equals("bedtime")) {
                    title = text(this, "bedtime_title", "Time to rest");
                    break;
                }
                title = StringsKt.replace(text(this, "title", "Let's take a break from {app}"), "{app}", appName, false);
                break;
            case 97604824:
                if (kind.equals("focus")) {
                    title = text(this, "focus_title", "Focus time");
                    break;
                }
                title = StringsKt.replace(text(this, "title", "Let's take a break from {app}"), "{app}", appName, false);
                break;
            default:
                title = StringsKt.replace(text(this, "title", "Let's take a break from {app}"), "{app}", appName, false);
                break;
        }
        textView2.setText(title);
        textView2.setTextColor(Color.WHITE);
        textView2.setTextSize(22.0f);
        textView2.setTypeface(Typeface.DEFAULT_BOLD);
        textView2.setGravity(Gravity.CENTER);
        textView2.setPadding(0, dp(this, 18), 0, dp(this, 8));
        linearLayout.addView(textView2);
        TextView textView3 = new TextView(this);
        String reason;
        // Picks the explanation line from kind; any value not listed, including the "always"
        // default, uses reason_always.
        switch (kind) {
            case "schedule": {
                String text2 = text(this, "reason_schedule", "Schedule: {name} · until {until}");
                String stringExtra5 = getIntent().getStringExtra("name");
                if (stringExtra5 == null) {
                    stringExtra5 = "";
                }
                // An empty or missing "name" extra is replaced by the text for key "schedule",
                // e.g. with defaults and until "18:00" the line reads "Schedule: Schedule · until
                // 18:00".
                String withName = StringsKt.replace(text2, "{name}", stringExtra5.length() == 0 ? text(this, "schedule", "Schedule") : stringExtra5, false);
                String stringExtra6 = getIntent().getStringExtra("until");
                // A missing "until" is replaced by an empty string, so the placeholder disappears
                // instead of showing "{until}" literally.
                reason = StringsKt.replace(withName, "{until}", stringExtra6 != null ? stringExtra6 : "", false);
                break;
            }
            case "protect":
                reason = text(this, "protect_reason", "Your parent protects NovaShield on this phone. Ask them if something needs to change here.");
                break;
            case "bedtime": {
                String text = text(this, "reason_bedtime", "{name} until {until}. Calls, messages and the apps your parent allowed still work.");
                String stringExtra3 = getIntent().getStringExtra("name");
                if (stringExtra3 == null) {
                    stringExtra3 = "";
                }
                // Same name fallback as the schedule case, but the bedtime template is used, so
                // with name "School night" and until "07:00" it reads "School night until 07:00.
                // Calls, messages and …".
                String withName = StringsKt.replace(text, "{name}", stringExtra3.length() == 0 ? text(this, "schedule", "Schedule") : stringExtra3, false);
                String stringExtra4 = getIntent().getStringExtra("until");
                reason = StringsKt.replace(withName, "{until}", stringExtra4 != null ? stringExtra4 : "", false);
                break;
            }
            case "focus": {
                // {app} is filled first and {until} second, so an app label that itself contains
                // "{until}" would also be replaced in the second step.
                String text = StringsKt.replace(text(this, "reason_focus", "{app} is paused until {until} so you can focus. You can do it!"), "{app}", appName, false);
                String stringExtra3 = getIntent().getStringExtra("until");
                reason = StringsKt.replace(text, "{until}", stringExtra3 != null ? stringExtra3 : "", false);
                break;
            }
            case "limit":
                // Missing "used" or "limit" extras default to 0; with used 45 and limit 45 and the
                // default text this reads "Today's time is used up: 45 of 45 minutes. See you
                // tomorrow!".
                reason = StringsKt.replace(StringsKt.replace(text(this, "reason_limit", "Today's time is used up: {used} of {limit} minutes. See you tomorrow!"), "{used}", String.valueOf(getIntent().getIntExtra("used", 0)), false), "{limit}", String.valueOf(getIntent().getIntExtra("limit", 0)), false);
                break;
            default:
                reason = text(this, "reason_always", "Your parent set this up to help you use your time well.");
                break;
        }
        textView3.setText(reason);
        textView3.setTextColor(Color.parseColor("#B7B7D6"));
        textView3.setTextSize(15.0f);
        textView3.setGravity(Gravity.CENTER);
        linearLayout.addView(textView3);
        // The thoughts text holds one thought per line; blank lines are dropped, and at least one
        // non-blank line must remain for random to pick from.
        List<String> thoughts = StringsKt.split(text(this, "thoughts", "Take a breath. Is this the best use of your time right now?"), new String[]{"\n"}, false, 0);
        ArrayList<String> arrayList = new ArrayList<>();
        for (String thought : thoughts) {
            if (!StringsKt.isBlank(thought)) {
                arrayList.add(thought);
            }
        }
        TextView textView4 = new TextView(this);
        // Show one randomly picked thought
        StringBuilder sb = new StringBuilder("“");
        sb.append(CollectionsKt.random(arrayList, Random.Default));
        sb.append("”");
        textView4.setText(sb.toString());
        textView4.setTextColor(Color.parseColor("#E8E8F5"));
        textView4.setTextSize(16.0f);
        textView4.setTypeface(textView4.getTypeface(), Typeface.ITALIC);
        textView4.setGravity(Gravity.CENTER);
        textView4.setPadding(dp(this, 20), dp(this, 20), dp(this, 20), dp(this, 20));
        // Rounded translucent card behind the thought, with a thin outline in the accent colour.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(dp(this, 18));
        gradientDrawable.setColor(Color.parseColor("#22FFFFFF"));
        gradientDrawable.setStroke(dp(this, 1), Color.parseColor("#336C63FF"));
        textView4.setBackground(gradientDrawable);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.topMargin = dp(this, 32);
        textView4.setLayoutParams(layoutParams2);
        linearLayout.addView(textView4);
        // Spacer with weight 1.0 takes the larger share of the spare height, keeping the buttons
        // anchored at the bottom.
        linearLayout.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1.0f));
        Button button = new Button(this);
        button.setText(text(this, "close", "OK, got it"));
        button.setTextColor(Color.WHITE);
        button.setAllCaps(false);
        button.setTextSize(16.0f);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable gradientDrawable2 = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.parseColor("#6C63FF"), Color.parseColor("#00D4FF")});
        gradientDrawable2.setCornerRadius(dp(this, 28));
        button.setBackground(gradientDrawable2);
        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(this, 54)));
        // The close button leaves exactly as back does.
        button.setOnClickListener(view -> goHome());
        linearLayout.addView(button);
        // Focus shows nothing more; protect and bedtime show a hint; the rest can ask for more time
        switch (kind) {
            case "focus":
                break;
            case "protect":
            // Protect and bedtime share a plain text hint, so these kinds offer no button that
            // asks for more time.
            case "bedtime": {
                TextView textView5 = new TextView(this);
                textView5.setText(text(this, "ask", "Need this app? Ask your parent."));
                textView5.setTextColor(Color.parseColor("#8A8AAA"));
                textView5.setTextSize(13.0f);
                textView5.setGravity(Gravity.CENTER);
                textView5.setPadding(0, dp(this, 14), 0, 0);
                linearLayout.addView(textView5);
                break;
            }
            default: {
                Button button2 = new Button(this);
                button2.setText(text(this, "ask_more", "Ask my parent for more time"));
                button2.setTextColor(Color.parseColor("#C9C6FF"));
                button2.setAllCaps(false);
                button2.setTextSize(15.0f);
                GradientDrawable gradientDrawable3 = new GradientDrawable();
                gradientDrawable3.setCornerRadius(dp(this, 28));
                gradientDrawable3.setColor(Color.TRANSPARENT);
                gradientDrawable3.setStroke(dp(this, 1), Color.parseColor("#666C63FF"));
                button2.setBackground(gradientDrawable3);
                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(this, 50));
                layoutParams3.topMargin = dp(this, 12);
                button2.setLayoutParams(layoutParams3);
                button2.setOnClickListener(view2 -> {
                    // Stores the request for this package and label through AppGuard, then brings
                    // up this app's launch activity with extra flags; finish runs even when no
                    // launch intent exists.
                    AppGuard.INSTANCE.saveAsk(BlockActivity.this, pkg, appName);
                    Intent launchIntentForPackage = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    if (launchIntentForPackage != null) {
                        startActivity(launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                    finish();
                });
                linearLayout.addView(button2);
                break;
            }
        }
        setContentView(linearLayout);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before recreate, because onCreate reads getIntent; without it the
        // rebuilt page would show the old package and kind.
        setIntent(intent);
        recreate();
    }
}
