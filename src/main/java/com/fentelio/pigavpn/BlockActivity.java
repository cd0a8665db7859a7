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
     * Passes value through TypedValue.applyDimension in dp units with the current display metrics,
     * then truncates to int; every size, margin and padding on the page goes through this.
     */
    private static final int dp(BlockActivity activity, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }

    /**
     * Routes a key and its fallback to AppGuard.INSTANCE.text, so each label can be replaced by
     * key without touching the layout code.
     */
    private static final String text(BlockActivity activity, String key, String fallback) {
        return AppGuard.INSTANCE.text(activity, key, fallback);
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
        String kind = getIntent().getStringExtra("kind");
        if (kind == null) {
            kind = "always";
        }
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
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        page.setPadding(dp(this, 28), dp(this, 56), dp(this, 28), dp(this, 28));
        page.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor("#1B1840"), Color.parseColor("#0A0A1A")}));
        // Header row showing this app's own launcher icon and name, independent of which package
        // is blocked.
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(this, 40), dp(this, 40));
        logoParams.rightMargin = dp(this, 10);
        logo.setLayoutParams(logoParams);
        header.addView(logo);
        TextView brand = new TextView(this);
        brand.setText("NovaShield");
        brand.setTextColor(Color.WHITE);
        brand.setTextSize(22.0f);
        brand.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(brand);
        page.addView(header);
        // Weighted spacer: its 0.6 against the 1.0 spacer after the thought card splits the spare
        // height, so the content sits above centre and the buttons are pushed to the bottom.
        page.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 0.6f));
        ImageView appIcon = new ImageView(this);
        appIcon.setImageDrawable(applicationInfo != null ? packageManager.getApplicationIcon(applicationInfo) : null);
        // The blocked app's icon is drawn dimmed; when its lookup failed, this view stays empty
        // but still takes its fixed size.
        appIcon.setAlpha(0.55f);
        appIcon.setLayoutParams(new LinearLayout.LayoutParams(dp(this, 64), dp(this, 64)));
        page.addView(appIcon);
        TextView titleView = new TextView(this);
        String title;
        // Any kind that matches none of protect, bedtime or focus, such as "schedule", "limit" or
        // "always", gets the generic title.
        switch (kind) {
            case "protect":
                title = text(this, "protect_title", "These settings are protected");
                break;
            case "bedtime":
                title = text(this, "bedtime_title", "Time to rest");
                break;
            case "focus":
                title = text(this, "focus_title", "Focus time");
                break;
            default:
                // The generic title substitutes the app label, e.g. kind "limit" with appName
                // "Chess" and the default text gives "Let's take a break from Chess".
                title = StringsKt.replace(text(this, "title", "Let's take a break from {app}"), "{app}", appName, false);
                break;
        }
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(22.0f);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, dp(this, 18), 0, dp(this, 8));
        page.addView(titleView);
        TextView reasonView = new TextView(this);
        String reason;
        // Picks the explanation line from kind; any value not listed, including the "always"
        // default, uses reason_always.
        switch (kind) {
            case "schedule": {
                String template = text(this, "reason_schedule", "Schedule: {name} · until {until}");
                String name = getIntent().getStringExtra("name");
                if (name == null) {
                    name = "";
                }
                // An empty or missing "name" extra is replaced by the text for key "schedule",
                // e.g. with defaults and until "18:00" the line reads "Schedule: Schedule · until
                // 18:00".
                String withName = StringsKt.replace(template, "{name}", name.length() == 0 ? text(this, "schedule", "Schedule") : name, false);
                String until = getIntent().getStringExtra("until");
                // A missing "until" is replaced by an empty string, so the placeholder disappears
                // instead of showing "{until}" literally.
                reason = StringsKt.replace(withName, "{until}", until != null ? until : "", false);
                break;
            }
            case "protect":
                reason = text(this, "protect_reason", "Your parent protects NovaShield on this phone. Ask them if something needs to change here.");
                break;
            case "bedtime": {
                String template = text(this, "reason_bedtime", "{name} until {until}. Calls, messages and the apps your parent allowed still work.");
                String name = getIntent().getStringExtra("name");
                if (name == null) {
                    name = "";
                }
                // Same name fallback as the schedule case, but the bedtime template is used, so
                // with name "School night" and until "07:00" it reads "School night until 07:00.
                // Calls, messages and …".
                String withName = StringsKt.replace(template, "{name}", name.length() == 0 ? text(this, "schedule", "Schedule") : name, false);
                String until = getIntent().getStringExtra("until");
                reason = StringsKt.replace(withName, "{until}", until != null ? until : "", false);
                break;
            }
            case "focus": {
                // {app} is filled first and {until} second, so an app label that itself contains
                // "{until}" would also be replaced in the second step.
                String withApp = StringsKt.replace(text(this, "reason_focus", "{app} is paused until {until} so you can focus. You can do it!"), "{app}", appName, false);
                String until = getIntent().getStringExtra("until");
                reason = StringsKt.replace(withApp, "{until}", until != null ? until : "", false);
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
        reasonView.setText(reason);
        reasonView.setTextColor(Color.parseColor("#B7B7D6"));
        reasonView.setTextSize(15.0f);
        reasonView.setGravity(Gravity.CENTER);
        page.addView(reasonView);
        // The thoughts text holds one thought per line; blank lines are dropped, and at least one
        // non-blank line must remain for random to pick from.
        List<String> thoughts = StringsKt.split(text(this, "thoughts", "Take a breath. Is this the best use of your time right now?"), new String[]{"\n"}, false, 0);
        ArrayList<String> nonBlank = new ArrayList<>();
        for (String thought : thoughts) {
            if (!StringsKt.isBlank(thought)) {
                nonBlank.add(thought);
            }
        }
        TextView thoughtView = new TextView(this);
        // Show one randomly picked thought
        thoughtView.setText("“" + CollectionsKt.random(nonBlank, Random.Default) + "”");
        thoughtView.setTextColor(Color.parseColor("#E8E8F5"));
        thoughtView.setTextSize(16.0f);
        thoughtView.setTypeface(thoughtView.getTypeface(), Typeface.ITALIC);
        thoughtView.setGravity(Gravity.CENTER);
        thoughtView.setPadding(dp(this, 20), dp(this, 20), dp(this, 20), dp(this, 20));
        // Rounded translucent card behind the thought, with a thin outline in the accent colour.
        GradientDrawable card = new GradientDrawable();
        card.setCornerRadius(dp(this, 18));
        card.setColor(Color.parseColor("#22FFFFFF"));
        card.setStroke(dp(this, 1), Color.parseColor("#336C63FF"));
        thoughtView.setBackground(card);
        LinearLayout.LayoutParams thoughtParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        thoughtParams.topMargin = dp(this, 32);
        thoughtView.setLayoutParams(thoughtParams);
        page.addView(thoughtView);
        // Spacer with weight 1.0 takes the larger share of the spare height, keeping the buttons
        // anchored at the bottom.
        page.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1.0f));
        Button closeButton = new Button(this);
        closeButton.setText(text(this, "close", "OK, got it"));
        closeButton.setTextColor(Color.WHITE);
        closeButton.setAllCaps(false);
        closeButton.setTextSize(16.0f);
        closeButton.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable closeBackground = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.parseColor("#6C63FF"), Color.parseColor("#00D4FF")});
        closeBackground.setCornerRadius(dp(this, 28));
        closeButton.setBackground(closeBackground);
        closeButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(this, 54)));
        // The close button leaves exactly as back does.
        closeButton.setOnClickListener(view -> goHome());
        page.addView(closeButton);
        // Focus shows nothing more; protect and bedtime show a hint; the rest can ask for more time
        switch (kind) {
            case "focus":
                break;
            case "protect":
            // Protect and bedtime share a plain text hint, so these kinds offer no button that
            // asks for more time.
            case "bedtime": {
                TextView hint = new TextView(this);
                hint.setText(text(this, "ask", "Need this app? Ask your parent."));
                hint.setTextColor(Color.parseColor("#8A8AAA"));
                hint.setTextSize(13.0f);
                hint.setGravity(Gravity.CENTER);
                hint.setPadding(0, dp(this, 14), 0, 0);
                page.addView(hint);
                break;
            }
            default: {
                Button askButton = new Button(this);
                askButton.setText(text(this, "ask_more", "Ask my parent for more time"));
                askButton.setTextColor(Color.parseColor("#C9C6FF"));
                askButton.setAllCaps(false);
                askButton.setTextSize(15.0f);
                GradientDrawable askBackground = new GradientDrawable();
                askBackground.setCornerRadius(dp(this, 28));
                askBackground.setColor(Color.TRANSPARENT);
                askBackground.setStroke(dp(this, 1), Color.parseColor("#666C63FF"));
                askButton.setBackground(askBackground);
                LinearLayout.LayoutParams askParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(this, 50));
                askParams.topMargin = dp(this, 12);
                askButton.setLayoutParams(askParams);
                askButton.setOnClickListener(view2 -> {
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
                page.addView(askButton);
                break;
            }
        }
        setContentView(page);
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
