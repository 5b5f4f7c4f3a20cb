/*
 * Exposes native Android services to the Capacitor web layer: app version info, notification
 * permission and settings, an encrypted session string, launching the admin panel activity,
 * external web and store links, and Google Play in-app updates. The session is AES-GCM encrypted
 * with a key kept in the Android keystore under KEY_ALIAS and stored as "iv:ciphertext" in private
 * shared preferences, and readSession, writeSession and clearSession share that key and preference
 * entry. The Play update manager is created lazily on the first startPlayUpdate. Its install
 * listener and handleOnResume report finished downloads to JS through the "updateDownloaded"
 * event, and handleOnDestroy unregisters that listener.
 */
package com.evribex.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

@CapacitorPlugin(name = "Club80Native")
public class Club80NativePlugin extends Plugin {
    /**
     * Alias of the session key in the keystore; with a different alias key() generates a new key,
     * so an old stored session fails to decrypt and readSession wipes it.
     */
    private static final String KEY_ALIAS = "club80.customer.session.v1";
    /**
     * Default customerOrigin passed to the admin panel when the caller omits one.
     */
    private static final String CUSTOMER_WEB_ORIGIN = "https://app.portal.example";
    /**
     * Stays null until updateManager runs from startPlayUpdate; handleOnResume and handleOnDestroy
     * check for that.
     */
    private AppUpdateManager updates;
    private InstallStateUpdatedListener installListener;

    @PluginMethod
    public void exitApp(PluginCall call) {
        Activity activity = getActivity();
        // finish is requested on the UI thread, and the call resolves after that request.
        activity.runOnUiThread(() -> { activity.finish(); call.resolve(); });
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("club80_secure_session", Context.MODE_PRIVATE);
    }

    /**
     * Returns the existing keystore key, or on first use or after deleteKey generates a 256-bit
     * AES key limited to GCM without padding; only a handle is returned, the key material stays in
     * the keystore.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore provider must be loaded, with a null parameter, before aliases can
        // be queried.
        store.load(null);
        if (store.containsAlias(KEY_ALIAS)) return (SecretKey) store.getKey(KEY_ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
            KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return generator.generateKey();
    }

    /**
     * After this the next key() call generates a fresh key, so any ciphertext written with the old
     * key can no longer be decrypted.
     */
    private void deleteKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        store.deleteEntry(KEY_ALIAS);
    }

    @PluginMethod
    public void getInfo(PluginCall call) {
        try {
            PackageInfo packageInfo = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            JSObject result = new JSObject();
            // getLongVersionCode exists only from API 28; older devices fall back to the int
            // versionCode.
            result.put("buildNumber", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode() : packageInfo.versionCode);
            result.put("version", packageInfo.versionName);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("اطلاعات نسخه دریافت نشد.");
        }
    }

    @PluginMethod
    public void getNotificationPermission(PluginCall call) {
        NotificationManager manager = getContext().getSystemService(NotificationManager.class);
        call.resolve(new JSObject().put("enabled", manager.areNotificationsEnabled()));
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        String packageName = getContext().getPackageName();
        // The per-app notification settings screen exists only from API 26; if no activity handles
        // it, control falls through to the app details screen below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
                getActivity().startActivity(intent);
                call.resolve();
                return;
            } catch (ActivityNotFoundException ignored) {}
        }
        // Fallback for older devices and for the case where the per-app notification screen could
        // not be opened.
        try {
            Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null)
            );
            getActivity().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException error) {
            call.reject("باز کردن تنظیمات اعلان\u200cها انجام نشد.");
        }
    }

    @PluginMethod
    public void readSession(PluginCall call) {
        SharedPreferences store = prefs();
        // A missing entry means nothing was written or it was cleared; JS then receives value
        // null, not an error.
        String stored = store.getString("session", null);
        JSObject result = new JSObject();
        if (stored == null) {
            result.put("value", JSONObject.NULL);
            call.resolve(result);
            return;
        }
        try {
            // The stored form is base64(iv) + ":" + base64(ciphertext with tag); the base64
            // alphabet has no colon, so a valid entry splits into exactly two parts.
            String[] parts = stored.split(":");
            if (parts.length != 2) throw new IllegalArgumentException();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match encryption, and the IV is the first stored part.
            cipher.init(
                Cipher.DECRYPT_MODE,
                key(),
                new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP))
            );
            // The package name is bound as additional authenticated data, matching writeSession;
            // any difference makes doFinal throw instead of returning altered text.
            cipher.updateAAD(getContext().getPackageName().getBytes(StandardCharsets.UTF_8));
            String plain = new String(
                cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                StandardCharsets.UTF_8
            );
            result.put("value", plain);
            call.resolve(result);
        } catch (Exception error) {
            // Any failure (bad format, tampered data, missing or replaced key) discards both the
            // entry and the key, so JS sees no session and the next writeSession starts with a
            // fresh key.
            store.edit().remove("session").commit();
            try { deleteKey(); } catch (Exception ignored) {}
            result.put("value", JSONObject.NULL);
            call.resolve(result);
        }
    }

    @PluginMethod
    public void writeSession(PluginCall call) {
        String value = call.getString("value");
        // The limit is 65536 UTF-16 chars, so a 70000-char value is rejected before any
        // encryption.
        if (value == null || value.length() > 64 * 1024) {
            call.reject("اطلاعات نشست معتبر نیست.");
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // With no parameters the keystore picks a random IV, which is read back with getIV and
            // stored next to the ciphertext so readSession can decrypt.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(getContext().getPackageName().getBytes(StandardCharsets.UTF_8));
            String iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
            String encrypted = Base64.encodeToString(
                cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)),
                Base64.NO_WRAP
            );
            // commit writes synchronously and returns false on failure; throwing here makes the
            // call reject rather than report an unsaved session as stored.
            if (!prefs().edit().putString("session", iv + ":" + encrypted).commit()) {
                throw new IllegalStateException();
            }
            call.resolve();
        } catch (Exception error) {
            call.reject("ذخیره\u0654 امن نشست انجام نشد.");
        }
    }

    @PluginMethod
    public void clearSession(PluginCall call) {
        try {
            // The entry is removed before the key; if removal fails, the key is kept and the call
            // rejects.
            if (!prefs().edit().remove("session").commit()) throw new IllegalStateException();
            deleteKey();
            call.resolve();
        } catch (Exception error) {
            call.reject("حذف نشست انجام نشد.");
        }
    }

    @PluginMethod
    public void openAdmin(PluginCall call) {
        String origin = call.getString("origin");
        String code = call.getString("code");
        String customerOrigin = call.getString("customerOrigin", CUSTOMER_WEB_ORIGIN);
        // Validation is delegated to AdminPanelActivity.isValidLaunch, and the same three values
        // are then passed as intent extras.
        if (!AdminPanelActivity.isValidLaunch(origin, code, customerOrigin)) {
            call.reject("نشانی یا مجوز پنل معتبر نیست.");
            return;
        }
        // The activity is started and the call resolved on the UI thread.
        getActivity().runOnUiThread(() -> {
            Intent intent = new Intent(getActivity(), AdminPanelActivity.class);
            intent.putExtra("origin", origin);
            intent.putExtra("code", code);
            intent.putExtra("customerOrigin", customerOrigin);
            getActivity().startActivity(intent);
            call.resolve();
        });
    }

    @PluginMethod
    public void openWebApp(PluginCall call) {
        try {
            Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://app.portal.example/install")
            );
            // CATEGORY_BROWSABLE limits the match to activities that accept browser-style links.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception error) {
            call.reject("باز کردن نسخه\u0654 وب انجام نشد. دوباره تلاش کنید.");
        }
    }

    @PluginMethod
    public void openUpdate(PluginCall call) {
        try {
            // A missing url parses to a URI with no scheme, so it fails the https check below.
            Uri uri = Uri.parse(call.getString("url", ""));
            String channel = call.getString("channel", "");
            String host = uri.getHost();
            // Only plain https with a host and no user info, fragment or explicit port passes.
            boolean secure = "https".equals(uri.getScheme()) && host != null
                && uri.getUserInfo() == null && uri.getFragment() == null && uri.getPort() == -1;
            // DIRECT accepts any URL that passed that check, while each store channel also pins
            // host and path; for GOOGLE_PLAY a details URL whose id names another package fails,
            // and a URL with the right host but a different channel name also fails.
            boolean allowed = secure && ("DIRECT".equals(channel)
                || ("GOOGLE_PLAY".equals(channel)
                    && "play.google.com".equals(host)
                    && "/store/apps/details".equals(uri.getPath())
                    && "com.evribex.app".equals(uri.getQueryParameter("id")))
                || ("BAZAAR".equals(channel)
                    && "cafebazaar.ir".equals(host)
                    && "/app/com.evribex.app".equals(uri.getPath()))
                || ("MYKET".equals(channel)
                    && "myket.ir".equals(host)
                    && "/app/com.evribex.app".equals(uri.getPath())));
            // A disallowed URL and a failed activity start end in the same rejection.
            if (!allowed) throw new IllegalArgumentException();
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
            call.resolve();
        } catch (Exception error) {
            call.reject("باز کردن مسیر دریافت نسخه انجام نشد.");
        }
    }

    /**
     * Creates the manager and registers the install listener once; later calls reuse the instance,
     * so the listener is never registered twice.
     */
    private AppUpdateManager updateManager() {
        if (updates == null) {
            updates = AppUpdateManagerFactory.create(getContext());
            installListener = state -> {
                // Only the DOWNLOADED state is forwarded; other install progress is ignored.
                if (state.installStatus() == InstallStatus.DOWNLOADED) {
                    notifyListeners("updateDownloaded", new JSObject());
                }
            };
            updates.registerListener(installListener);
        }
        return updates;
    }

    @PluginMethod
    public void startPlayUpdate(PluginCall call) {
        // Runs on the UI thread because startUpdateFlow needs the activity; the call is settled
        // from the task callbacks, and if update info cannot be fetched it resolves with started
        // false.
        getActivity().runOnUiThread(() -> {
            AppUpdateManager manager = updateManager();
            manager.getAppUpdateInfo().addOnSuccessListener(info -> {
                // An update that is already downloaded is installed straight away instead of
                // starting a new flow.
                if (info.installStatus() == InstallStatus.DOWNLOADED) {
                    manager.completeUpdate()
                        .addOnSuccessListener(value -> call.resolve(new JSObject().put("started", true)))
                        .addOnFailureListener(error -> call.reject("نصب نسخه انجام نشد. دوباره تلاش کنید."));
                    return;
                }
                // immediate defaults to false, which selects a flexible update.
                boolean immediate = Boolean.TRUE.equals(call.getBoolean("immediate", false));
                int type = immediate ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE;
                // An update already in progress counts as available, so it can be resumed.
                boolean available = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    || info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS;
                // No update, or a type Play does not allow, resolves with started false rather
                // than rejecting.
                if (!available || !info.isUpdateTypeAllowed(type)) {
                    call.resolve(new JSObject().put("started", false));
                    return;
                }
                manager.startUpdateFlow(info, getActivity(), AppUpdateOptions.newBuilder(type).build())
                    .addOnSuccessListener(result -> {
                        // Any other result, such as the user cancelling the flow, rejects the
                        // call.
                        if (result == Activity.RESULT_OK) {
                            call.resolve(new JSObject().put("started", true));
                        } else {
                            call.reject("به\u200cروزرسانی لغو شد؛ هر زمان آماده بودید دوباره تلاش کنید.");
                        }
                    })
                    .addOnFailureListener(error -> call.reject("به\u200cروزرسانی از Google Play انجام نشد."));
            }).addOnFailureListener(error -> call.resolve(new JSObject().put("started", false)));
        });
    }

    @Override
    protected void handleOnResume() {
        // JS receives resume every time, but the download check runs only once the manager exists,
        // so an update that finished downloading while paused is reported again here.
        notifyListeners("resume", new JSObject());
        if (updates != null) {
            updates.getAppUpdateInfo().addOnSuccessListener(info -> {
                if (info.installStatus() == InstallStatus.DOWNLOADED) notifyListeners("updateDownloaded", new JSObject());
            });
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Both fields stay null if startPlayUpdate never ran, and then there is nothing to
        // unregister.
        if (updates != null && installListener != null) updates.unregisterListener(installListener);
    }
}
