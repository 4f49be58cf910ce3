/*
 * The helpers are stateless apart from one shared field, screen. progressDialog sets it, and
 * hideSoftKeyboard and checkDate read it, so those two act on the last Activity that built a
 * progress dialog. Every date helper goes through parse, which tries PATTERNS in order, and
 * format, which re-renders with a US-locale pattern or returns empty text. The time-zone helpers
 * read the device's default zone, and offset formats their millisecond offsets as signed hours and
 * minutes.
 */
package com.solvotor.extam.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.maps.model.LatLng;
import com.solvotor.extam.R;
import com.solvotor.extam.fragment.HomeFragment;
import com.solvotor.extam.ui.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers that every screen uses: the progress dialog, the network check, the keyboard, assets, dates and time
 * zones, images, geocoding, the screen size and the error log. Written in Java so that callers may use both the
 * property and the getter form.
 */
public class Utils {

    /**
     * Local date-time with no zone and no fraction, used for both reading and writing server
     * values.
     */
    private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss";
    /** What the app reads dates from: server date-times (with or without .SSS), picker dates, field texts. */
    private static final String[] PATTERNS = {ISO, "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd",
            "dd-MM-yyyy HH:mm", "dd-MM-yyyy"};

    /** The screen that made the last progress dialog: the one whose keyboard hideSoftKeyboard() hides, and whose
     * USER_DATA checkDate reads. */
    private static WeakReference<Activity> screen = new WeakReference<>(null);

    public static Dialog progressDialog(Context context) {
        // A non-Activity context leaves the previously recorded screen in place.
        if (context instanceof Activity) screen = new WeakReference<>((Activity) context);
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.progress_dialog_layout);
        dialog.setCancelable(false);
        // Showing the layout without a window frame needs a transparent window background.
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    public boolean verifyAvailableNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // False when the service is missing, when there is no active network, or when the network
        // is not connected.
        return info != null && info.isConnected();
    }

    public void hideSoftKeyboard() {
        Activity activity = screen.get();
        // Does nothing until progressDialog has recorded a screen, or once that screen has been
        // collected.
        if (activity == null) return;
        View focus = activity.getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && manager != null) manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    public String assetsJsonFile(String fileName, Context context) {
        try (InputStream in = context.getAssets().open(fileName)) {
            // The buffer is sized from available(), and the loop keeps reading until it is full,
            // since one read may return fewer bytes.
            byte[] buffer = new byte[in.available()];
            int read = 0;
            while (read < buffer.length) read += in.read(buffer, read, buffer.length - read);
            return new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Null means the asset could not be opened or read.
            return null;
        }
    }

    public String getCurrentDateTime() {
        // Formatted in the device's default zone with no offset attached.
        return new SimpleDateFormat(ISO, Locale.US).format(new Date());
    }

    public String getTimeZoneName() {
        return TimeZone.getDefault().getID();
    }

    public String getUtc() {
        // Uses the raw offset, which ignores daylight saving.
        return "UTC" + offset(TimeZone.getDefault().getRawOffset());
    }

    public String getGmt() {
        // Uses the offset in force at this moment, which includes daylight saving.
        return "GMT" + offset(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
    }

    public String getUtcOffsetSec() {
        return String.valueOf(TimeZone.getDefault().getRawOffset() / 1000);
    }

    public String getGmtOffsetSec() {
        return String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
    }

    private static String offset(int millis) {
        // The sign is taken apart from the magnitude: 19800000 ms is 330 minutes, giving "+05:30",
        // and -12600000 ms gives "-03:30".
        int minutes = Math.abs(millis) / 60000;
        return String.format(Locale.US, "%s%02d:%02d", millis < 0 ? "-" : "+", minutes / 60, minutes % 60);
    }

    /** Appends a line to the app's error log on external storage. */
    public void addLog(String text) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Extam");
        // The log is skipped silently when the folder cannot be created, and write errors are also
        // ignored.
        if (!dir.exists() && !dir.mkdirs()) return;
        try (FileWriter writer = new FileWriter(new File(dir, "log.txt"), true)) {
            // Each entry is followed by a blank line to separate entries.
            writer.append(text).append("\n\n");
        } catch (IOException ignored) {
        }
    }

    public String getImageName(Context context, Uri uri) {
        if (uri == null) return "";
        // Prefers the provider's display name, and provider errors fall through to the fallback
        // below.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
        } catch (RuntimeException ignored) {
        }
        // Falls back to the Uri's last path segment, or empty text when there is none.
        String name = uri.getLastPathSegment();
        return name == null ? "" : name;
    }

    public Bitmap getBitmap(Context context, Uri uri) {
        if (uri == null) return null;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // decodeStream returns null for data that is not an image, so callers get null for
            // that, for a null Uri and for any read failure.
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public String getStringImage(Bitmap bitmap) {
        if (bitmap == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        // NO_WRAP yields one line with no line breaks, and quality 100 keeps the least JPEG loss.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public String getShortDate(String date) {
        return format(date, "dd, MMM yyyy");
    }

    public String getDate(String date) {
        return format(date, "dd MMM yyyy, hh:mm a");
    }

    public String getExpenseDate(String date) {
        return format(date, "dd-MM-yyyy");
    }

    public String getEditableDate(String date) {
        return format(date, "yyyy-MM-dd");
    }

    public String getTime(String date) {
        // US locale keeps the AM/PM markers in English: a parsed 14:05 becomes "02:05 PM".
        // Unparseable text gives empty text in every one of these helpers.
        return format(date, "hh:mm a");
    }

    /** The time of a comment made on this device: now when it carries none. */
    public String getDefaultTime(String date) {
        Date parsed = parse(date);
        return new SimpleDateFormat("hh:mm a", Locale.US).format(parsed == null ? new Date() : parsed);
    }

    /** A field's "dd-MM-yyyy HH:mm" as the server's date-time; now when the text is no date. */
    public String convertDate(String date) {
        Date parsed = parse(date);
        return new SimpleDateFormat(ISO, Locale.US).format(parsed == null ? new Date() : parsed);
    }

    /** Now in the zone "GMT+05:30" names; callers prefix "GMT" to a value that may already carry it. */
    public String getCurrentDateTimeInGmt(String gmt) {
        // Accepts "GMT+05:30", "UTC+05:30" or a doubled "GMTGMT+05:30", all reduced to "+05:30".
        String offset = gmt == null ? "" : gmt.replace("GMT", "").replace("UTC", "").trim();
        SimpleDateFormat format = new SimpleDateFormat(ISO, Locale.US);
        // "+5", "+0530" and "+05:30" form custom GMT zones, and any other text, or null, falls
        // back to the device zone.
        format.setTimeZone(offset.matches("[+-]\\d{1,2}(:?\\d{2})?") ? TimeZone.getTimeZone("GMT" + offset) : TimeZone.getDefault());
        return format.format(new Date());
    }

    /** The transaction date window: the owner books any date, others no earlier than allowTransactionDays ago. */
    public boolean checkDate(String date) {
        Activity activity = screen.get();
        String userId = activity == null ? null
                : activity.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).getString("USER_ID", null);
        // Without a recorded screen or a stored USER_ID, nobody counts as the owner.
        if (String.valueOf(MainActivity.Companion.getOwnerId()).equals(userId)) return true;
        Date parsed = parse(date);
        // Text that is not a date is outside the window.
        if (parsed == null) return false;
        Calendar earliest = startOfDay(new Date());
        earliest.add(Calendar.DAY_OF_YEAR, -HomeFragment.Companion.getAllowTransactionDays());
        // Times are dropped, so the whole earliest day counts. With 7 allowed days, any time on
        // the day seven days back passes, the day before fails, and future dates pass.
        return !startOfDay(parsed).before(earliest);
    }

    public long dayBetween(String from, String to) {
        Date start = parse(from);
        Date end = parse(to);
        if (start == null || end == null) return 0;
        // Rounding absorbs 23- or 25-hour daylight-saving days: 0.958 days rounds to 1. The result
        // is negative when to precedes from, and 0 when either text is not a date.
        return Math.round((startOfDay(end).getTimeInMillis() - startOfDay(start).getTimeInMillis()) / 86400000.0);
    }

    public LatLng getLatLongFromAddress(String address, Context context) {
        try {
            // Only the first match is used. A missing match or a geocoder failure returns null.
            List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocationName(address, 1);
            if (found == null || found.isEmpty()) return null;
            return new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The screen's diagonal in inches. */
    public double getScreenSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        double width = metrics.widthPixels / (double) metrics.xdpi;
        double height = metrics.heightPixels / (double) metrics.ydpi;
        // Width and height in inches are combined by Pythagoras: 3 by 4 gives 5.
        return Math.sqrt(width * width + height * height);
    }

    /** month 1-12. */
    public int getMonthDays(int month, int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        // clear() resets every field, and Calendar months count from zero, so month 2 sets
        // February; getActualMaximum then gives 29 in a leap year and 28 otherwise.
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public String getMobileIPAddress() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    // Returns the first non-loopback IPv4 address in the order the interfaces are
                    // listed.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) return address.getHostAddress();
                }
            }
        } catch (Exception ignored) {
        }
        // Empty text when no such address exists or when listing fails.
        return "";
    }

    private static Date parse(String text) {
        if (text == null) return null;
        // Order matters because parse accepts a match on a prefix of the text. The ISO pattern
        // reads ".SSS" times by ignoring the fraction. Each date-only pattern comes after its
        // timed form, or it would match the date and drop the time.
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects impossible fields, such as month 13, instead of rolling them
            // over.
            format.setLenient(false);
            try {
                return format.parse(text.trim());
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    private static String format(String text, String pattern) {
        Date date = parse(text);
        // A fresh formatter is made on each call, so no formatter instance is shared between
        // threads.
        return date == null ? "" : new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    private static Calendar startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Gives local midnight in the device zone, so comparisons and day counts ignore the time
        // of day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
