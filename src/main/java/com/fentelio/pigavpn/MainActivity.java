/*
 * Bridges a Flutter MethodChannel named "pigavpn/vpn" to native helpers: configureFlutterEngine
 * dispatches each incoming method name to VpnEngine, VpnNotification, AppGuard or
 * FreeSessionAlarm, or answers it directly from platform APIs. Calls that may block go through
 * background, which runs them one at a time on a single worker thread and posts the success or
 * error back through the main-looper handler. VPN consent spans two steps: prepare stores the
 * pending Result and launches the system dialog, and onActivityResult completes it, with at most
 * one request outstanding.
 */
package com.fentelio.pigavpn;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * فقط جسر MethodChannel — بدون سیاست اتصال. Connect/Disconnect در [VpnEngine]
 * انجام می‌شود.
 */
public final class MainActivity extends FlutterActivity {
  /**
   * Matched in onActivityResult to route the consent dialog's outcome; REQUEST_NOTIFY is only
   * passed to requestPermissions, and no callback here reads it.
   */
  private static final int REQUEST_VPN = 5182;
  private static final int REQUEST_NOTIFY = 5183;
  public static final Companion Companion = new Companion();

  /**
   * A single thread means connect, disconnect, state and other background jobs run strictly in
   * submission order and never overlap.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Result of a prepare call still waiting for the consent dialog; null when none is outstanding.
   */
  private MethodChannel.Result pendingPrepare;

  /**
   * Runs work on the worker thread and replies on the main thread. On an Exception it records the
   * message with VpnEngine.setLastError and replies with error code "vpn", using the class's
   * simple name when the message is null, so a message-less NullPointerException yields
   * "NullPointerException". Throwables that are not Exceptions are not caught here.
   */
  private <T> void background(MethodChannel.Result result, Function0<? extends T> work) {
    worker.execute(() -> {
      try {
        T value = work.invoke();
        main.post(() -> {
          result.success(value);
        });
      } catch (Exception e) {
        VpnEngine.INSTANCE.setLastError(e.getMessage());
        main.post(() -> {
          result.error(
            "vpn",
            e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName(),
            null
          );
        });
      }
    });
  }

  /**
   * VpnService.prepare returns null when consent already exists, so the reply is true at once;
   * otherwise the reply waits for onActivityResult.
   */
  private void prepare(MethodChannel.Result result) {
    Intent intent = VpnService.prepare(this);
    if (intent == null) {
      result.success(Boolean.TRUE);
      return;
    }
    // A second prepare while a dialog is pending answers the earlier caller with false so it does
    // not hang, then the newer caller takes the slot.
    if (pendingPrepare != null) {
      pendingPrepare.success(Boolean.FALSE);
    }
    pendingPrepare = result;
    startActivityForResult(intent, REQUEST_VPN);
  }

  // ── اعلان: مجوز POST_NOTIFICATIONS (فقط Android 13+).
  private void askNotificationPermission() {
    // Below API 33 there is no runtime grant for notifications, so nothing is requested; the
    // user's answer is never awaited or read here.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
    int granted = checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS);
    if (granted != android.content.pm.PackageManager.PERMISSION_GRANTED) {
      requestPermissions(
        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
        REQUEST_NOTIFY
      );
    }
  }

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    super.configureFlutterEngine(flutterEngine);
    // The handler runs on the main thread; a null or unknown method name gets notImplemented.
    new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "pigavpn/vpn").setMethodCallHandler((call, result) -> {
      if (call.method == null) {
        result.notImplemented();
        return;
      }
      switch (call.method) {
        case "prepare":
          prepare(result);
          break;
        case "keyPair":
          result.success(VpnEngine.INSTANCE.newKeyPair());
          break;
        case "publicKey": {
          String publicKey;
          try {
            // A missing "private" argument becomes an empty string; any Throwable from publicKeyOf
            // is reported as error code "key" instead of propagating.
            publicKey = VpnEngine.INSTANCE.publicKeyOf(call.argument("private") != null ? (String) call.argument("private") : "");
          } catch (Throwable e) {
            result.error("key", e.getMessage(), null);
            break;
          }
          result.success(publicKey);
          break;
        }
        case "connect":
          // متن‌های اعلان را قبل از بالا آمدن سرویس ذخیره می‌کنیم.
          VpnNotification.INSTANCE.saveTexts(
            this,
            (String) call.argument("notifyTitle"),
            (String) call.argument("notifyText"),
            (String) call.argument("notifyAction"),
            (String) call.argument("notifyChannel")
          );
          // The permission prompt is shown before the tunnel comes up, but connect does not wait
          // for the user's answer.
          askNotificationPermission();
          background(result, () -> {
            VpnEngine engine = VpnEngine.INSTANCE;
            // A missing config becomes an empty string; the value returned by up is the reply sent
            // to Flutter.
            return engine.up(this, call.argument("config") != null ? (String) call.argument("config") : "");
          });
          break;
        case "disconnect":
          background(result, () -> {
            return VpnEngine.INSTANCE.down(this);
          });
          break;
        case "forget":
          // Replies "DOWN" whatever down returns; if down or forget throws, background sends an
          // error instead and forget may not have run.
          background(result, () -> {
            VpnEngine.INSTANCE.down(this);
            VpnEngine.INSTANCE.forget(this);
            return "DOWN";
          });
          break;
        case "openVpnSettings":
          try {
            // Devices without a VPN settings screen throw ActivityNotFoundException, which is
            // reported as false rather than an error.
            startActivity(new Intent(Settings.ACTION_VPN_SETTINGS));
            result.success(Boolean.TRUE);
          } catch (ActivityNotFoundException _e) {
            result.success(Boolean.FALSE);
          }
          break;
        case "state":
          background(result, () -> {
            return VpnEngine.INSTANCE.currentState(this);
          });
          break;
        case "stats":
          background(result, () -> {
            return VpnEngine.INSTANCE.stats(this);
          });
          break;
        case "appVersion": {
          String version;
          try {
            // Any failure to read package info yields a null version for Flutter.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
          } catch (Throwable e) {
            version = null;
          }
          result.success(version);
          break;
        }
        case "device": {
          // When the global device_name setting is absent, manufacturer and model are joined and
          // trimmed, so MANUFACTURER "" and MODEL "X" give " X" and then "X".
          String name = Settings.Global.getString(getContentResolver(), "device_name");
          if (name == null) {
            name = StringsKt.trim(
              android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
            ).toString();
          }
          result.success(MapsKt.mapOf(
            TuplesKt.to("name", name),
            TuplesKt.to("os", "Android " + android.os.Build.VERSION.RELEASE)
          ));
          break;
        }
        case "apps":
          // اپ‌های لانچر، بدون خودِ این اپ، یکتا بر اساس پکیج و مرتب بر اساس نام.
          background(result, () -> {
            PackageManager pm = getPackageManager();
            Intent launcher = new Intent(Intent.ACTION_MAIN)
              .addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> activities = pm.queryIntentActivities(launcher, 0);
            // One (package, label) pair per launcher activity; a package with several launcher
            // activities appears several times at this point.
            ArrayList<Pair<String, String>> arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(activities, 10));
            Iterator<ResolveInfo> itr = activities.iterator();
            while (itr.hasNext()) {
              ResolveInfo info = itr.next();
              arrayList.add(TuplesKt.to(info.activityInfo.packageName, info.loadLabel(pm).toString()));
            }
            Collection<Pair<String, String>> others = new ArrayList<>();
            for (Pair<String, String> app : arrayList) {
              // Removes this app's own package from the list.
              if (!Intrinsics.areEqual(app.getFirst(), getPackageName())) {
                others.add(app);
              }
            }
            Collection<Pair<String, String>> unique = new ArrayList<>();
            HashSet<String> hashSet = new HashSet<>();
            for (Pair<String, String> app : others) {
              String key = app.getFirst();
              // HashSet.add returns false for a repeated package, so only the first pair per
              // package survives, in queryIntentActivities order.
              if (hashSet.add(key)) {
                unique.add(app);
              }
            }
            // Sorts by lower-cased label using Locale.ROOT so the order does not depend on the
            // device locale; sortedWith is stable, so equal labels keep their earlier order.
            List<Pair<String, String>> sorted = CollectionsKt.sortedWith(unique, new Comparator<Pair<String, String>>() {
              @Override
              public final int compare(Pair<String, String> a, Pair<String, String> b) {
                String lowerCase = a.getSecond().toLowerCase(Locale.ROOT);
                String lowerCase2 = b.getSecond().toLowerCase(Locale.ROOT);
                return ComparisonsKt.compareValues(lowerCase, lowerCase2);
              }
            });
            // Each entry becomes a map with keys "package" and "name", the shape the Dart side
            // receives.
            Collection<Map<String, String>> apps = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sorted, 10));
            for (Pair<String, String> app : sorted) {
              apps.add(MapsKt.mapOf(
                TuplesKt.to("package", app.getFirst()),
                TuplesKt.to("name", app.getSecond())
              ));
            }
            return apps;
          });
          break;
        case "focusStart":
          // گاردِ تمرکز روی اپ‌های انتخابی تا minutes دقیقه.
          AppGuard.INSTANCE.focusStart(
            this,
            call.argument("minutes") != null ? (Integer) call.argument("minutes") : 25,
            call.argument("apps") != null ? (java.util.List) call.argument("apps") : CollectionsKt.emptyList()
          );
          result.success(Boolean.TRUE);
          break;
        case "focusStop":
          AppGuard.INSTANCE.focusStop(this);
          result.success(Boolean.TRUE);
          break;
        case "focusStatus":
          result.success(AppGuard.INSTANCE.focusStatus(this));
          break;
        case "guardUsage":
          background(result, () -> {
            return AppGuard.INSTANCE.usageDays(
              this,
              call.argument("days") != null ? (Integer) call.argument("days") : 7
            );
          });
          break;
        case "guardSet":
          AppGuard.INSTANCE.set(
            this,
            (String) call.argument("rules"),
            call.argument("texts") != null ? (Map) call.argument("texts") : MapsKt.emptyMap()
          );
          // Replies with the status after applying the rules so Flutter gets the updated state in
          // the same call; texts default to an empty map.
          result.success(AppGuard.INSTANCE.status(this));
          break;
        case "guardStatus":
          result.success(AppGuard.INSTANCE.status(this));
          break;
        case "guardTakeAsk":
          result.success(AppGuard.INSTANCE.takeAsk(this));
          break;
        case "guardOpenOverlay":
          AppGuard.INSTANCE.openOverlaySettings(this);
          result.success(Boolean.TRUE);
          break;
        case "guardOpenUsage":
          AppGuard.INSTANCE.openUsageSettings(this);
          result.success(Boolean.TRUE);
          break;
        case "guardUnlock":
          AppGuard.INSTANCE.unlock(
            this,
            call.argument("minutes") != null ? (Integer) call.argument("minutes") : 10
          );
          result.success(Boolean.TRUE);
          break;
        case "guardRequestAdmin":
          AppGuard.INSTANCE.requestAdmin(this, (String) call.argument("explanation"));
          result.success(Boolean.TRUE);
          break;
        case "guardRemoveAdmin":
          AppGuard.INSTANCE.removeAdmin(this);
          result.success(Boolean.TRUE);
          break;
        case "scheduleEnd":
          // Read as Number so an Integer or Long from Dart both work; a missing endsAt becomes 0.
          long endsAt = call.argument("endsAt") != null ? ((Number) call.argument("endsAt")).longValue() : 0L;
          FreeSessionAlarm.INSTANCE.schedule(this, endsAt, (String) call.argument("warnText"), (String) call.argument("endText"));
          result.success(Boolean.TRUE);
          break;
        case "cancelEnd":
          FreeSessionAlarm.INSTANCE.cancel(this);
          result.success(Boolean.TRUE);
          break;
        default:
          result.notImplemented();
          break;
      }
    });
  }

  /** نتیجهٔ دیالوگ رضایت VPN → به Flutter. */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only the VPN request code completes pendingPrepare: RESULT_OK gives true, any other code
    // including cancel gives false, and the slot is cleared so the next prepare starts fresh.
    if (requestCode == REQUEST_VPN) {
      if (pendingPrepare != null) {
        pendingPrepare.success(resultCode == RESULT_OK);
      }
      pendingPrepare = null;
    }
  }

  /**
   * Ends the worker with the activity, so that its thread no longer holds this instance; work
   * already submitted still runs and replies.
   */
  @Override
  protected void onDestroy() {
    worker.shutdown();
    super.onDestroy();
  }

  /**
   * Empty holder with a private constructor and no members.
   */
  public static final class Companion {
    private Companion() {}
  }
}
