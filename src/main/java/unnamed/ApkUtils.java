/*
 * Static helpers for an Android app. They rely on AppContext for the application and current
 * contexts, and on StringDecoder for every literal action, path, command, pattern and format.
 * Several results are cached in static fields (APK checksum, signature hash, a dimension size, the
 * last tap time), and a blank cached string counts as not yet computed. Link handling funnels
 * through routeLink, whose overloads only fix the title-bar flag and package name, and package
 * lookups share findActivityByPackage. Shell helpers run commands through Runtime.exec and read
 * standard output, reflection helpers walk the superclass chain and make the member accessible,
 * and random bytes come from a per-thread SecureRandom.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.feilun.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.DrarobexWebActivity;
import com.drarobex.main.activity.DrarobexCircleAPPActivity;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Abstract and made only of static members, so callers use it without creating instances.
 */
public abstract class ApkUtils {
    /**
     * Both charsets are taken from the platform default when the class loads, so they are equal on
     * any one device.
     */
    public static final Charset charsetPrimary = Charset.defaultCharset();
    public static final Charset charsetSecondary = Charset.defaultCharset();
    /**
     * Suffix list consulted by isSpecialUrl; a URL ending with any entry is treated as special.
     */
    public static String[] blockedSuffixes = new String[]{StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", "")};
    /**
     * Cache for getSignatureHash; null or blank means it has not been computed yet.
     */
    public static String signatureHashCache = null;
    /**
     * Cache for getApkChecksum; because the check uses isBlank, a blank checksum is recomputed on
     * every call.
     */
    public static String apkPathCache = null;
    /**
     * Time in milliseconds of the previous isDoubleClick call; starts at 0, so the first call
     * never counts as a double click.
     */
    public static long lastThrottleTime;
    /**
     * One SecureRandom per thread, created lazily by getThreadSecureRandom, so threads never share
     * a generator.
     */
    public static ThreadLocal<SecureRandom> secureRandomHolder = new ThreadLocal<>();
    /**
     * One 12-byte array per thread, reused by nextSecureBytes; it is overwritten on each call from
     * the same thread.
     */
    public static final ThreadLocal<byte[]> byteBufferHolder = new ThreadLocal<>();
    /**
     * Cached pixel size for getDimensionPixelSize; stays 0 until a lookup succeeds with a positive
     * resource id.
     */
    public static int dimensionPixelSize;

    /**
     * Lists other apps that resolve the decoded action and category, one entry per package,
     * excluding this app. Returns null rather than an empty list when the query finds nothing.
     */
    public static CopyOnWriteArrayList<AppEntry> getOtherAppEntries() {
        Intent intent = new Intent();
        intent.setAction(StringDecoder.decode("", ""));
        intent.addCategory(StringDecoder.decode("", ""));
        PackageManager packageManager = AppContext.getContext().getPackageManager();
        List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
        if (infos != null && infos.size() != 0) {
            CopyOnWriteArrayList<AppEntry> entries = new CopyOnWriteArrayList<>();
            HashSet<String> packageNames = new HashSet<>();
            Iterator<ResolveInfo> iterator = infos.iterator();

            while (true) {
                ResolveInfo info;
                do {
                    // The inner loop skips results until HashSet.add reports a package not seen
                    // before; when the iterator runs out, the collected list is returned.
                    if (!iterator.hasNext()) {
                        return entries;
                    }

                    info = iterator.next();
                } while (!packageNames.add(info.activityInfo.packageName));

                // This app's own package is still recorded in the set, but never becomes an entry.
                if (!AppContext.getContext().getPackageName().equals(info.activityInfo.packageName)) {
                    AppEntry entry = new AppEntry();
                    entry.selected = false;
                    entry.icon = info.loadIcon(packageManager);
                    entry.label = info.loadLabel(packageManager);
                    entry.packageName = info.activityInfo.packageName;
                    entries.add(entry);
                }
            }
        } else {
            return null;
        }
    }

    public static final String getApkChecksum() {
        // Returns the cached value when present; otherwise computes FileUtils.checksum over this
        // app's code path and stores it as a string.
        if (!isBlank(apkPathCache)) {
            return apkPathCache;
        } else {
            apkPathCache = String.valueOf(FileUtils.checksum(AppContext.getContext().getPackageCodePath()));
            return apkPathCache;
        }
    }

    /**
     * Runs the command and returns everything it writes to standard output, read in 1024-char
     * chunks. Returns an empty string when the command cannot start or reading fails; the process
     * is destroyed in either case.
     */
    public static String execCommand(String command) {
        Runtime runtime = Runtime.getRuntime();
        Process process = null;

        try {
            process = runtime.exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            char[] chars = new char[1024];

            int read;
            while ((read = reader.read(chars)) != -1) {
                buffer.append(chars, 0, read);
            }

            reader.close();
            return buffer.toString();
        } catch (IOException e) {
            return "";
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Reads a field by name, searching the target's class and then each superclass until a
     * declared field matches. Returns null for a null target, a missing field or a failed read, so
     * null cannot be told apart from a field that holds null.
     */
    public static Object getFieldValue(Object target, String fieldName) {
        if (target == null) {
            return null;
        } else {
            Object value = null;
            Class clazz = target.getClass();

            Field field;
            // Lookup failures in one class are swallowed so the search can move on to the
            // superclass.
            for (field = null; field == null && clazz != null; clazz = clazz.getSuperclass()) {
                try {
                    field = clazz.getDeclaredField(fieldName);
                    if (field != null) {
                        field.setAccessible(true);
                    }
                } catch (Exception e) {
                }
            }

            if (field != null) {
                try {
                    value = field.get(target);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            return value;
        }
    }

    /**
     * Same superclass walk as getFieldValue, but returns the accessible Field itself, or null when
     * no class in the chain declares it.
     */
    public static Field findDeclaredField(Class clazz, String fieldName) {
        if (clazz == null) {
            return null;
        } else {
            Field field;
            for (field = null; field == null && clazz != null; clazz = clazz.getSuperclass()) {
                try {
                    field = clazz.getDeclaredField(fieldName);
                    if (field != null) {
                        field.setAccessible(true);
                    }
                } catch (Exception e) {
                }
            }

            return field;
        }
    }

    /**
     * Builds a content URI through FileProvider using the package name plus a decoded suffix as
     * authority; FileProvider throws IllegalArgumentException when no provider is declared for
     * that authority or the file lies outside its paths.
     */
    public static Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + StringDecoder.decode("", ""), file);
    }

    /**
     * Makes each run of digits in the text bold and 20dp in size. A run starts at a digit and may
     * continue through ':' (58). For "ab12c" the run starts at 2 and ends at 'c', so the span
     * covers [2,4).
     */
    public static SpannableString applyNumberSpans(String text) {
        SpannableString spannable = new SpannableString(text);
        boolean inNumber = false;
        int start = 0;

        for (int index = 0; index < text.length(); ++index) {
            char ch = text.charAt(index);
            // 48 and 57 are the char codes of '0' and '9'.
            if (ch >= 48 && ch <= 57 && !inNumber) {
                start = index;
                inNumber = true;
            }

            // A run ends on the last character or on any char that is neither a digit nor ':'.
            if ((index == text.length() - 1 || ch < 48 || ch > 57 && ch != 58) && inNumber) {
                int end;
                // When the run reaches the end of the text, the last char is included only for the
                // primary language; otherwise end = index leaves it out, so "ab12" spans [2,4) in
                // the primary language and [2,3) elsewhere.
                if (isPrimaryLanguage() && index == text.length() - 1) {
                    end = text.length();
                } else {
                    end = index;
                }

                spannable.setSpan(new AbsoluteSizeSpan(dpToPixelsApp(20)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                inNumber = false;
            }
        }

        return spannable;
    }

    /**
     * Finds a method with exactly these parameter types in the class or its superclasses and makes
     * it accessible; returns null when none matches or the class is null.
     */
    public static Method findDeclaredMethod(Class clazz, String methodName, Class... parameterTypes) {
        Method method;
        for (method = null; method == null && clazz != null; clazz = clazz.getSuperclass()) {
            try {
                method = clazz.getDeclaredMethod(methodName, parameterTypes);
                if (method != null) {
                    method.setAccessible(true);
                }
            } catch (Exception e) {
            }
        }

        return method;
    }

    /**
     * Dispatches a JSON reply by its integer code read with optInt, defaulting to -1. Code 1
     * parses the decoded data field as a JSON object and calls onSuccess; code 2 calls nothing;
     * any other code calls onFailure with the reply's message or the fallback string.
     */
    public static void handleJsonResponse(String json, JsonResponseCallback callback) {
        try {
            JSONObject response = new JSONObject(json);
            int code = response.optInt(StringDecoder.decode("", ""), -1);
            if (code != 1) {
                if (code != 2 && callback != null) {
                    callback.onFailure(code, response.optString(StringDecoder.decode("", ""), AppContext.getAppResources().getString(R.string.login_activity_fail)));
                }
            } else {
                // The data field is read as a string and parsed again, so it must contain JSON
                // object text; a parse failure lands in the catch block.
                JSONObject data = new JSONObject(response.optString(StringDecoder.decode("", "")));
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(2, AppContext.getAppResources().getString(R.string.login_activity_fail));
            }
        }

    }

    /**
     * Fills the thread's shared 12-byte array with random bytes and returns that same array, so a
     * caller that keeps the bytes must copy them before calling again on the same thread.
     */
    public static byte[] nextSecureBytes() {
        byte[] bytes = getThreadBuffer();
        SecureRandom random = getThreadSecureRandom();
        random.nextBytes(bytes);
        random.nextInt();
        return bytes;
    }

    /**
     * Lazily creates and stores the per-thread 12-byte array; later calls on the thread return the
     * identical instance.
     */
    public static byte[] getThreadBuffer() {
        byte[] bytes = byteBufferHolder.get();
        if (bytes == null) {
            bytes = new byte[12];
            byteBufferHolder.set(bytes);
        }

        return bytes;
    }

    /**
     * Counts entries of a decoded directory whose names fully match a decoded regex. Returns 1
     * when anything fails, for example when listFiles returns null and .length throws.
     */
    public static int countMatchingFiles() {
        int count = 1;

        try {
            FileFilter filter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return Pattern.matches(StringDecoder.decode("", ""), file.getName());
                }
            };
            count = (new File(StringDecoder.decode("", ""))).listFiles(filter).length;
        } catch (Exception e) {
        }

        return count;
    }

    /**
     * Reads a block from this app's installed APK through ApkReader and interprets its first eight
     * bytes as a big-endian long. Returns 0 when the block is missing, when decoding fails, or in
     * the case noted below.
     */
    public static long getApkChecksumLong() {
        try {
            byte[] block = ApkReader.readBlock(new File(AppContext.getContext().getApplicationInfo().sourceDir), 1920431991);
            if (block == null) {
                return 0L;
            }

            // An 8-byte buffer: a longer block makes put throw BufferOverflowException, which the
            // catch turns into 0, and a shorter one leaves the zero-filled trailing bytes in the
            // long.
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.put(block);
            ((Buffer) buffer).flip();
            long value = buffer.getLong(0);
            // eight ASCII '0' characters count as no value
            if (value == 3472328296227680304L) {
                return 0L;
            }

            return value;
        } catch (Throwable e) {
            e.printStackTrace();
            return 0L;
        }
    }

    /**
     * Lazily creates this thread's SecureRandom and stores it in the ThreadLocal for reuse.
     */
    public static SecureRandom getThreadSecureRandom() {
        SecureRandom random = secureRandomHolder.get();
        if (random == null) {
            random = new SecureRandom();
            secureRandomHolder.set(random);
        }

        return random;
    }

    /**
     * Formats a byte count with 1024-based thresholds: under 1024 it appends a decoded suffix,
     * then divides by 1024, 1024^2 or 1024^3 and formats with a decoded pattern. For example 1536
     * becomes 1536 / 1024.0 = 1.5 in the second branch. Counts of 1024^4 and above return the bare
     * number.
     */
    public static String formatByteSize(long size) {
        if (size < 1024L) {
            return size + StringDecoder.decode("", "");
        } else if (size < 1048576L) {
            return String.format(StringDecoder.decode("", ""), size / 1024.0D);
        } else if (size < 1073741824L) {
            return String.format(StringDecoder.decode("", ""), size / 1.048576E06);
        } else if (size < 1099511627776L) {
            return String.format(StringDecoder.decode("", ""), size / 1.073741824E09);
        } else {
            return String.valueOf(size);
        }
    }

    /**
     * Same thresholds and divisions as formatByteSize; it differs only in the top branch, which
     * appends a decoded suffix to counts of 1024^4 and above.
     */
    public static String formatByteSizeRaw(long size) {
        if (size < 1024L) {
            return size + StringDecoder.decode("", "");
        } else if (size < 1048576L) {
            return String.format(StringDecoder.decode("", ""), size / 1024.0D);
        } else if (size < 1073741824L) {
            return String.format(StringDecoder.decode("", ""), size / 1.048576E06);
        } else if (size < 1099511627776L) {
            return String.format(StringDecoder.decode("", ""), size / 1.073741824E09);
        } else {
            return size + StringDecoder.decode("", "");
        }
    }

    /**
     * Looks up a decoded dimension resource by name, type and package and caches its pixel size.
     * The value is cached only when positive, so a missing resource is looked up again on every
     * call and 0 is returned.
     */
    public static int getDimensionPixelSize() {
        if (dimensionPixelSize <= 0) {
            int identifier = AppContext.getAppResources().getIdentifier(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""));
            if (identifier > 0) {
                dimensionPixelSize = AppContext.getAppResources().getDimensionPixelSize(identifier);
            }
        }

        return dimensionPixelSize;
    }

    /**
     * Runs a decoded command prefix followed by the argument and returns only the first line of
     * standard output, null if the command produces none, or null when starting or reading fails.
     */
    public static String execAndReadLine(String argument) {
        BufferedReader reader = null;

        String line;
        try {
            Process process = Runtime.getRuntime().exec(StringDecoder.decode("", "") + argument);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 4096);
            line = reader.readLine();
            reader.close();
        } catch (IOException e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }

        }

        return line;
    }

    /**
     * Midnight at the start of the current day in the default time zone, as epoch milliseconds.
     */
    public static long getTodayStartMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Opens a readable existing file with an external viewer; nothing happens for a blank path or
     * a missing or unreadable file.
     */
    public static final void openFile(Context context, String path) {
        if (!isBlank(path)) {
            Logger.log(StringDecoder.decode("", ""), path);
            path.toLowerCase();
            File file = new File(path);
            if (file.exists() && file.canRead()) {
                Intent intent = new Intent(StringDecoder.decode("", ""));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(FileProvider.getUriForFile(context, StringDecoder.decode("", ""), file), StringDecoder.decode("", ""));
                } else {
                    intent.setDataAndType(Uri.fromFile(file), StringDecoder.decode("", ""));
                }

                context.startActivity(intent);
            }
        }

    }

    /**
     * Walks clazz and its superclasses; true when any of them equals superClass, so a class counts
     * as a subclass of itself. Interfaces are not checked.
     */
    public static boolean isSubclassOf(Class clazz, Class superClass) {
        while (clazz != null) {
            if (clazz.equals(superClass)) {
                return true;
            }

            clazz = clazz.getSuperclass();
        }

        return false;
    }

    /**
     * Synchronized on the class so concurrent taps read and update the timestamp atomically.
     * Returns true when under 500 ms passed since the previous call; each call resets the
     * timestamp, so taps 400 ms apart keep returning true.
     */
    public static synchronized boolean isDoubleClick() {
        long now = System.currentTimeMillis();
        boolean tooSoon = now - lastThrottleTime <= 500L;
        lastThrottleTime = now;
        return tooSoon;
    }

    /**
     * Blank means null, empty or only whitespace; a non-blank string also counts as blank when it
     * equals, ignoring case, a decoded marker string.
     */
    public static boolean isBlank(String text) {
        boolean blank;
        if (text != null && text.trim().length() != 0) {
            blank = false;
        } else {
            blank = true;
        }

        return !blank ? text.equalsIgnoreCase(StringDecoder.decode("", "")) : blank;
    }

    /**
     * True when the default locale's language code equals a decoded code.
     */
    public static boolean isPrimaryLanguage() {
        return StringDecoder.decode("", "").equals(getLanguage());
    }

    /**
     * True when Build.MANUFACTURER equals any of three decoded names, ignoring case.
     */
    public static boolean isSpecialBrand() {
        return !StringDecoder.decode("", "").equalsIgnoreCase(Build.MANUFACTURER) && !StringDecoder.decode("", "").equalsIgnoreCase(Build.MANUFACTURER) && !StringDecoder.decode("", "").equalsIgnoreCase(Build.MANUFACTURER) ? false : true;
    }

    /**
     * True when some activity of the package resolves the lookup intent used by
     * findActivityByPackage.
     */
    public static final boolean canResolveScheme(String packageName) {
        return findActivityByPackage(packageName) != null;
    }

    /**
     * Euclidean distance truncated to int, for example (0,0) and (3,4) give 5; the squares use int
     * arithmetic.
     */
    public static int pointDistance(Point first, Point second) {
        int dx = first.x - second.x;
        int dy = first.y - second.y;
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * True when the URL starts with either decoded prefix or ends with any entry of
     * blockedSuffixes; a null URL throws NullPointerException.
     */
    public static boolean isSpecialUrl(String url) {
        if (!url.startsWith(StringDecoder.decode("", "")) && !url.startsWith(StringDecoder.decode("", ""))) {
            for (int index = 0; index < blockedSuffixes.length; ++index) {
                if (url.endsWith(blockedSuffixes[index])) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Ratio of the x difference to the y difference in float division; equal y values give
     * infinity, or NaN when x is also equal.
     */
    public static float pointSlope(Point first, Point second) {
        return (float) (first.x - second.x) / (float) (first.y - second.y);
    }

    /**
     * Inserts the image file into MediaStore, then broadcasts a decoded intent with the file URI
     * from the current context. Only FileNotFoundException is caught.
     */
    public static void insertImageToGallery(String path, String title) {
        try {
            Context context = AppContext.getContext();
            MediaStore.Images.Media.insertImage(context.getContentResolver(), path, title, null);
            Context currentContext = AppContext.getCurrentContext();
            Intent intent = new Intent(StringDecoder.decode("", ""), Uri.fromFile(new File(path)));
            currentContext.sendBroadcast(intent);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * True for non-empty text shorter than 50 chars.
     */
    public static boolean isShortText(String text) {
        return !TextUtils.isEmpty(text) && text.length() < 50;
    }

    /**
     * Parses an APK file on disk with activity info; returns null for a blank path or when parsing
     * throws, after logging.
     */
    public static final PackageInfo getArchivePackageInfo(Context context, String archivePath) {
        PackageInfo packageInfo = null;
        if (isBlank(archivePath)) {
            return null;
        } else {
            try {
                PackageManager packageManager = context.getPackageManager();
                packageInfo = packageManager.getPackageArchiveInfo(archivePath, PackageManager.GET_ACTIVITIES);
            } catch (Exception e) {
                Logger.error(e);
            }

            return packageInfo;
        }
    }

    /**
     * True for non-empty text shorter than 20 chars.
     */
    public static boolean isBriefText(String text) {
        return !TextUtils.isEmpty(text) && text.length() < 20;
    }

    /**
     * Hashes the first signing signature of this app's own APK with HashUtils and caches the
     * result. An exception, such as missing signatures, returns null; a blank signature returns
     * the cache unchanged.
     */
    public static final String getSignatureHash() {
        if (!isBlank(signatureHashCache)) {
            return signatureHashCache;
        } else {
            try {
                PackageManager packageManager = AppContext.getContext().getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageArchiveInfo(AppContext.getContext().getPackageCodePath(), PackageManager.GET_SIGNATURES);
                String signature = packageInfo.signatures[0].toCharsString();
                if (!isBlank(signature)) {
                    signatureHashCache = HashUtils.hash(signature);
                }

                return signatureHashCache;
            } catch (Exception e) {
                Logger.error(e);
                return null;
            }
        }
    }

    /**
     * loadClass returns a class or throws, so this is true exactly when the decoded class name is
     * loadable by the app's class loader; only ClassNotFoundException is caught.
     */
    public static boolean hasAppClass() {
        try {
            Class clazz = AppContext.getContext().getClassLoader().loadClass(StringDecoder.decode("", ""));
            return clazz != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Runs a decoded command template filled in with this app's package name and reports whether
     * its full output is blank by isBlank. Returns false when the command cannot run.
     */
    public static boolean isCommandOutputBlank() {
        Runtime runtime = Runtime.getRuntime();

        try {
            String command = StringDecoder.decode("", "");
            command = String.format(command, AppContext.getContext().getPackageName());
            Process process = runtime.exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            char[] chars = new char[1024];

            int read;
            while ((read = reader.read(chars)) != -1) {
                buffer.append(chars, 0, read);
            }

            reader.close();
            return isBlank(buffer.toString());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same check as hasAppClass with a different decoded class name.
     */
    public static boolean hasOtherAppClass() {
        try {
            Class clazz = AppContext.getContext().getClassLoader().loadClass(StringDecoder.decode("", ""));
            return clazz != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Reads a field from the context, then a field from that value, both by decoded names. True
     * only when the inner value exists and its class name differs from a decoded expected name; a
     * missing field on either step gives false.
     */
    public static boolean isContextHooked(Context context) {
        Object outer = getFieldValue((Object) context, StringDecoder.decode("", ""));
        Object inner = getFieldValue((Object) outer, StringDecoder.decode("", ""));
        return inner != null && !StringDecoder.decode("", "").equals(inner.getClass().getName());
    }

    /**
     * Like hasAppClass but asks the system class loader and catches any Exception.
     */
    public static boolean hasSystemClass() {
        try {
            Class clazz = ClassLoader.getSystemClassLoader().loadClass(StringDecoder.decode("", ""));
            return clazz != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Set sized to the item count and filled in argument order; duplicate items collapse.
     */
    public static HashSet newHashSetOf(Object... items) {
        HashSet set = new HashSet(items.length);
        Collections.addAll(set, items);
        return set;
    }

    /**
     * True when the text, after trimming, has more than 5 chars.
     */
    public static boolean isLongEnough(String text) {
        return !TextUtils.isEmpty(text) && text.trim().length() > 5;
    }

    /**
     * Starts the package's launch intent; when the package has none, startActivity(null) throws
     * and the error is only logged.
     */
    public static final void launchApp(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.error(e);
        }

    }

    /**
     * True when Build.TAGS equals a decoded value or Build.FINGERPRINT contains a decoded
     * substring.
     */
    public static boolean matchesBuildInfo() {
        String tags = Build.TAGS;
        String fingerprint = Build.FINGERPRINT;
        return StringDecoder.decode("", "").equals(tags) || fingerprint.contains(StringDecoder.decode("", ""));
    }

    /**
     * Opens the URI with a decoded action and category in a new task from the application context;
     * a non-activity context needs FLAG_ACTIVITY_NEW_TASK. Failures such as no handler are printed
     * and ignored.
     */
    public static void openUri(String uri) {
        try {
            Intent intent = new Intent(StringDecoder.decode("", ""), Uri.parse(uri));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(StringDecoder.decode("", ""));
            AppContext.getContext().startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * True as soon as any of the decoded paths exists; the order only affects how many are
     * checked.
     */
    public static boolean anyPathExists() {
        String[] paths = new String[]{StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", "")};
        int count = paths.length;

        for (int index = 0; index < count; ++index) {
            String path = paths[index];
            File file = new File(path);
            if (file.exists()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes the bitmap as JPEG at quality 100 under the app's external files dir and returns the
     * path, or null when compression or writing fails.
     */
    public static String saveBitmapAsJpeg(Bitmap bitmap, String name) {
        String path = AppContext.getContext().getExternalFilesDir(null) + StringDecoder.decode("", "") + name + StringDecoder.decode("", "");
        // Existence is checked before FileUtils.prepare so only a first write is added to the
        // gallery; rewriting the same name does not insert it again.
        boolean isNew = !FileUtils.exists(path);
        FileUtils.prepare(path);

        try {
            FileOutputStream stream = new FileOutputStream(path);
            boolean compressed;
            try {
                compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.flush();
            } finally {
                stream.close();
            }
            if (compressed) {
                if (isNew) {
                    AppContext.runOnUiThread(() -> {
                        insertImageToGallery(path, name);
                    });
                }

                return path;
            }
            return null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * True when the decoded two-part command writes at least one line to standard output; any
     * failure gives false, and the process is destroyed in the finally block.
     */
    public static boolean commandHasOutput() {
        Process process = null;

        boolean result;
        try {
            process = Runtime.getRuntime().exec(new String[]{StringDecoder.decode("", ""), StringDecoder.decode("", "")});
            String line = (new BufferedReader(new InputStreamReader(process.getInputStream()))).readLine();
            if (line != null) {
                return true;
            } else {
                result = false;
                return result;
            }
        } catch (Throwable e) {
            result = false;
        } finally {
            if (process != null) {
                process.destroy();
            }

        }

        return result;
    }

    /**
     * Renders the invite layout offscreen and saves it as a JPEG. It fills in the user id and a
     * 156dp QR code of the invite URL with the launcher icon, measures within at most 360x640dp,
     * lays out, and draws into an ARGB_8888 bitmap. The file name is derived from the user id and
     * the URL's hash.
     */
    public static void shareInviteQrCode() {
        ViewGroup group = (ViewGroup) LayoutInflater.from(AppContext.getCurrentContext()).inflate(R.layout.invite_share_layout, null);
        ImageView qrView = group.findViewById(R.id.invite_share_qr);
        TextView idView = group.findViewById(R.id.invite_share_id);
        idView.setText(String.valueOf(ApiClient.getInstance().getUserId()));
        Bitmap qrBitmap = QrCodeGenerator.create(ApiClient.getInstance().getInviteUrl(), dpToPixelsApp(156), BitmapFactory.decodeResource(AppContext.getAppResources(), R.mipmap.ic_launcher));
        qrView.setImageBitmap(qrBitmap);
        group.measure(View.MeasureSpec.makeMeasureSpec(dpToPixelsApp(360), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(dpToPixelsApp(640), View.MeasureSpec.AT_MOST));
        // The view is never attached to a window, so measure and layout must run here before
        // getWidth and getHeight return non-zero sizes.
        group.layout(0, 0, group.getMeasuredWidth(), group.getMeasuredHeight());
        Bitmap snapshot = Bitmap.createBitmap(group.getWidth(), group.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(snapshot);
        group.draw(canvas);
        saveBitmapAsJpeg(snapshot, String.valueOf(Math.abs(ApiClient.getInstance().getUserId() + ApiClient.getInstance().getInviteUrl().hashCode())));
        // Both bitmaps are recycled only after saveBitmapAsJpeg has finished compressing
        // synchronously, so they must not be used after this method.
        snapshot.recycle();
        qrBitmap.recycle();
    }

    /**
     * True when the whole non-empty text matches a decoded regex; String.matches requires a full
     * match.
     */
    public static boolean matchesPattern(String text) {
        return !TextUtils.isEmpty(text) && text.matches(StringDecoder.decode("", ""));
    }

    /**
     * Assigns a field found by the same superclass walk as getFieldValue; a null target or empty
     * name does nothing, and a missing field is reported on stderr.
     */
    public static void setFieldValue(Object target, String fieldName, Object value) {
        if (target != null && !TextUtils.isEmpty(fieldName)) {
            Class clazz = target.getClass();

            Field field;
            for (field = null; field == null && clazz != null; clazz = clazz.getSuperclass()) {
                try {
                    field = clazz.getDeclaredField(fieldName);
                    if (field != null) {
                        field.setAccessible(true);
                    }
                } catch (Throwable e) {
                }
            }

            if (field != null) {
                try {
                    field.set(target, value);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                System.err.print(fieldName + StringDecoder.decode("", "") + target.getClass().getName());
            }

        }
    }

    /**
     * Closes every non-null argument in order; a failure is printed and does not stop the
     * remaining closes.
     */
    public static void closeQuietly(Closeable... closeables) {
        if (closeables != null) {
            int count = closeables.length;

            for (int index = 0; index < count; ++index) {
                Closeable closeable = closeables[index];
                if (closeable != null) {
                    try {
                        closeable.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Saves the bitmap, wraps the file in a FileProvider URI and opens a chooser for a decoded
     * share action and type. If the save returns null, new File(null) throws and the share is
     * skipped.
     */
    public static void shareBitmap(Context context, Bitmap bitmap, String title) {
        try {
            String path = saveBitmapAsJpeg(bitmap, title);
            File file = new File(path);
            Uri uri = getFileUri(context, file);
            Intent intent = new Intent(StringDecoder.decode("", ""));
            intent.setType(StringDecoder.decode("", ""));
            intent.putExtra(StringDecoder.decode("", ""), uri);
            Intent chooser = Intent.createChooser(intent, title);
            List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
            Iterator<ResolveInfo> iterator = infos.iterator();

            // Grants read and write access to the URI to every package that can handle the chooser
            // before it opens, so the target can read the file whichever one the user picks.
            while (iterator.hasNext()) {
                ResolveInfo info = iterator.next();
                context.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            context.startActivity(chooser);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Depth-first search of all descendants by reference identity; the group itself is not
     * counted.
     */
    public static boolean containsView(ViewGroup group, View view) {
        int childCount = group.getChildCount();

        for (int index = 0; index < childCount; ++index) {
            View child = group.getChildAt(index);
            if (child == view) {
                return true;
            }

            if (child instanceof ViewGroup && containsView((ViewGroup) child, view)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same as routeLinkWithoutTitleBar with a package name.
     */
    public static void openLink(Activity activity, String url, String packageName) {
        routeLinkWithoutTitleBar(activity, url, packageName);
    }

    /**
     * Runs at most once per activity, because the flag is set before any attempt, so failed
     * attempts are not retried. On Android R and above the public setTranslucent is called first;
     * then a hidden Activity method is reached by reflection.
     */
    public static void makeActivityTranslucent(BaseActivity activity) {
        if (!activity.translucentApplied) {
            activity.translucentApplied = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.setTranslucent(true);
            }

            try {
                Class callbackClass = null;
                Class[] declaredClasses = Activity.class.getDeclaredClasses();
                int count = declaredClasses.length;

                // Takes the last nested class of Activity whose simple name contains the decoded
                // text; if none matches, the type stays null and getDeclaredMethod throws into the
                // catch.
                for (int index = 0; index < count; ++index) {
                    Class candidate = declaredClasses[index];
                    if (candidate.getSimpleName().contains(StringDecoder.decode("", ""))) {
                        callbackClass = candidate;
                    }
                }

                Method method = Activity.class.getDeclaredMethod(StringDecoder.decode("", ""), callbackClass, ActivityOptions.class);
                method.setAccessible(true);
                // Both arguments are passed as null.
                method.invoke(activity, null, null);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Chooses a target for the URL in order: the first decoded prefix opens an activity with the
     * URL host as an int extra; the second opens it with an extra of 1 and the host id; a
     * non-blank package opens that package's resolved activity; a URL containing a decoded marker
     * goes to openUri; anything else opens a web activity with the URL and title-bar flag. A
     * non-numeric host throws NumberFormatException.
     */
    public static void routeLink(Activity activity, String url, String packageName, boolean showTitleBar) {
        if (url.startsWith(StringDecoder.decode("", ""))) {
            Uri uri = Uri.parse(url);
            Intent intent = (new Intent(activity, DrarobexCircleAPPActivity.class)).putExtra(StringDecoder.decode("", ""), Integer.parseInt(uri.getHost()));
            activity.startActivity(intent);
        } else if (url.startsWith(StringDecoder.decode("", ""))) {
            int hostId = Integer.valueOf(Uri.parse(url).getHost());
            Intent intent = new Intent(activity, DrarobexCircleAPPActivity.class);
            intent.putExtra(StringDecoder.decode("", ""), 1);
            intent.putExtra(StringDecoder.decode("", ""), hostId);
            activity.startActivity(intent);
        } else if (!isBlank(packageName)) {
            // When the package resolves, its activity starts from the application context in a new
            // task; otherwise the URL is shown in the web activity instead.
            ResolveInfo info = findActivityByPackage(packageName);
            if (info != null) {
                Intent intent = new Intent();
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppContext.getContext().startActivity(intent);
            } else {
                Intent intent = new Intent(activity, DrarobexWebActivity.class);
                intent.putExtra(StringDecoder.decode("", ""), url);
                intent.putExtra(StringDecoder.decode("", ""), showTitleBar);
                activity.startActivity(intent);
            }
        } else if (url.contains(StringDecoder.decode("", ""))) {
            openUri(url);
        } else {
            Intent intent = new Intent(activity, DrarobexWebActivity.class);
            intent.putExtra(StringDecoder.decode("", ""), url);
            intent.putExtra(StringDecoder.decode("", ""), showTitleBar);
            activity.startActivity(intent);
        }

    }

    /**
     * Deletes everything inside the directory, children before their parent, but not the directory
     * itself. Throws IOException when listFiles returns null for a directory, or on the first file
     * that cannot be deleted; earlier deletions are kept.
     */
    public static void deleteRecursively(File directory) throws IOException {
        File[] files = directory.listFiles();
        if (files == null) {
            throw new IOException(StringDecoder.decode("", "") + directory);
        } else {
            int count = files.length;

            for (int index = 0; index < count; ++index) {
                File file = files[index];
                if (file.isDirectory()) {
                    deleteRecursively(file);
                }

                if (!file.delete()) {
                    throw new IOException(StringDecoder.decode("", "") + file);
                }
            }

        }
    }

    public static void routeLinkWithTitleBar(Activity activity, String url, String packageName) {
        routeLink(activity, url, packageName, true);
    }

    /**
     * Converts with TypedValue, adding 1 before truncating.
     */
    public static final int dpToPixels(Context context, int dp) {
        Resources resources = context.getResources();
        return dpToPixelsRes(resources, dp);
    }

    public static void routeLinkWithoutTitleBar(Activity activity, String url, String packageName) {
        routeLink(activity, url, packageName, false);
    }

    /**
     * For 10dp at density 2.0 this gives 20 + 1 = 21 px, so results can be one pixel above
     * dpToPixelsCtx.
     */
    public static final int dpToPixelsRes(Resources resources, int dp) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        return (int) (pixels + 1.0F);
    }

    public static void routeLinkWithTitleBar(Activity activity, String url) {
        routeLink(activity, url, null, true);
    }

    /**
     * Uses the application context, so the result follows the application's display metrics.
     */
    public static final int dpToPixelsApp(int dp) {
        Context context = AppContext.getContext();
        return dpToPixelsCtx(context, dp);
    }

    public static void routeLinkWithoutTitleBar(Activity activity, String url) {
        routeLink(activity, url, null, false);
    }

    /**
     * Rounds dp times density to nearest: 3dp at density 1.5 gives 4.5 + 0.5 = 5 px. Missing
     * resources or metrics give density 0 and so 0 px.
     */
    public static final int dpToPixelsCtx(Context context, int dp) {
        float density = context.getResources() != null && context.getResources().getDisplayMetrics() != null ? context.getResources().getDisplayMetrics().density : 0.0F;
        return (int) (dp * density + 0.5F);
    }

    /**
     * Every thread from this factory gets the same name and the given daemon flag.
     */
    public static ThreadFactory newNamedThreadFactory(String name, boolean daemon) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(daemon);
                return thread;
            }
        };
    }

    public static void warmUp(Context context) {
    }

    /**
     * Posts the toast to the UI thread so it can be called from any thread.
     */
    public static void showToast(int resId) {
        AppContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContext.getContext(), AppContext.getContext().getString(resId), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shifts the input by -0.5 and returns the sine of that times a fixed factor; an input of 0.5
     * gives 0, and inputs below 0.5 give negative values.
     */
    public static float sineInterpolate(float value) {
        value = -0.5F + value;
        return (float) Math.sin((float) (value * 0.4712389167638204));
    }

    /**
     * Null is returned unchanged; if the decoded charset name is unsupported, the original text is
     * returned without encoding.
     */
    public static final String urlEncode(String text) {
        if (text == null) {
            return text;
        } else {
            try {
                text = URLEncoder.encode(text, StringDecoder.decode("", ""));
            } catch (UnsupportedEncodingException e) {
            }

            return text;
        }
    }

    /**
     * Runs a decoded command, keeps the text after the first decoded delimiter and removes
     * newlines, then returns it only if it equals this app's sourceDir. If the delimiter is
     * absent, indexOf gives -1 and the whole output is compared. Returns null otherwise.
     */
    public static String getInstalledApkPath() {
        Runtime runtime = Runtime.getRuntime();

        try {
            Process process = runtime.exec(String.format(StringDecoder.decode("", ""), StringDecoder.decode("", "")));
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            char[] chars = new char[1024];

            int read;
            while ((read = reader.read(chars)) != -1) {
                buffer.append(chars, 0, read);
            }

            reader.close();
            String output = buffer.toString();
            if (!isBlank(output)) {
                output = output.substring(output.indexOf(StringDecoder.decode("", "")) + 1).replaceAll("\n", "");
                if (AppContext.getContext().getApplicationInfo().sourceDir.equals(output)) {
                    return output;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Stores the int in four bytes, most significant first: 0x01020304 becomes 1, 2, 3, 4 at
     * offset..offset+3, which must lie within the array.
     */
    public static final void writeIntBigEndian(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >> 24 & 255);
        bytes[offset + 1] = (byte) (value >> 16 & 255);
        bytes[offset + 2] = (byte) (value >> 8 & 255);
        bytes[offset + 3] = (byte) (value & 255);
    }

    /**
     * Fills a buffer obtained from ConnectionPool with bytes from this thread's SecureRandom and
     * returns it.
     */
    public static byte[] newRandomBytes() {
        byte[] bytes = ConnectionPool.obtainBuffer();
        SecureRandom random = getThreadSecureRandom();
        random.nextBytes(bytes);
        random.nextInt();
        return bytes;
    }

    /**
     * Returns the first activity matching the decoded action and category whose package equals
     * packageName, or null when none does; a null packageName throws once any result exists.
     */
    public static ResolveInfo findActivityByPackage(String packageName) {
        Intent intent = new Intent();
        intent.setAction(StringDecoder.decode("", ""));
        intent.addCategory(StringDecoder.decode("", ""));
        PackageManager packageManager = AppContext.getContext().getPackageManager();
        List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
        if (infos != null && infos.size() != 0) {
            Iterator<ResolveInfo> iterator = infos.iterator();

            ResolveInfo info;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                info = iterator.next();
            } while (!packageName.equals(info.activityInfo.packageName));

            return info;
        } else {
            return null;
        }
    }
}
