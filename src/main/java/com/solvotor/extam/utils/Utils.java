package com.solvotor.extam.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.solvotor.extam.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers that every screen uses: the progress dialog, the network check, the keyboard, assets, dates and time
 * zones, and the error log. Written in Java so that callers may use both the property and the getter form.
 */
public class Utils {

    /** The screen that made the last progress dialog: the one whose keyboard hideSoftKeyboard() hides. */
    private static WeakReference<Activity> screen = new WeakReference<>(null);

    public static Dialog progressDialog(Context context) {
        if (context instanceof Activity) screen = new WeakReference<>((Activity) context);
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.progress_dialog_layout);
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    public boolean verifyAvailableNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void hideSoftKeyboard() {
        Activity activity = screen.get();
        if (activity == null) return;
        View focus = activity.getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && manager != null) manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    public String assetsJsonFile(String fileName, Context context) {
        try (InputStream in = context.getAssets().open(fileName)) {
            byte[] buffer = new byte[in.available()];
            int read = 0;
            while (read < buffer.length) read += in.read(buffer, read, buffer.length - read);
            return new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public String getCurrentDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
    }

    public String getTimeZoneName() {
        return TimeZone.getDefault().getID();
    }

    public String getUtc() {
        return "UTC" + offset(TimeZone.getDefault().getRawOffset());
    }

    public String getGmt() {
        return "GMT" + offset(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
    }

    public String getUtcOffsetSec() {
        return String.valueOf(TimeZone.getDefault().getRawOffset() / 1000);
    }

    public String getGmtOffsetSec() {
        return String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
    }

    private static String offset(int millis) {
        int minutes = Math.abs(millis) / 60000;
        return String.format(Locale.US, "%s%02d:%02d", millis < 0 ? "-" : "+", minutes / 60, minutes % 60);
    }

    /** Appends a line to the app's error log on external storage. */
    public void addLog(String text) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Extam");
        if (!dir.exists() && !dir.mkdirs()) return;
        try (FileWriter writer = new FileWriter(new File(dir, "log.txt"), true)) {
            writer.append(text).append("\n\n");
        } catch (IOException ignored) {
        }
    }

    /** The device's first non-loopback IPv4 address, or null when it has none. */
    public String getMobileIPAddress() {
        try {
            for (NetworkInterface nif : java.util.Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : java.util.Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) return address.getHostAddress();
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
