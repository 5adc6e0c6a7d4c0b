/*
 * Collects the helpers one client library needs: preference reads and writes, an XML registry file
 * on shared external storage, encrypted request parameters, a list of campaign entries and device
 * and window measurements, all on one shared instance. initInstance must run first because it sets
 * the static context that every preference, package and system-service call uses. Most getters
 * read a current preference key and fall back to a legacy key, setters write only the current key,
 * and migrateLegacyPrefs moves legacy values across. The registry methods writeXmlNode,
 * getFileValue and deleteXmlNode each check the file-access flag and storage permission, then call
 * ensureXmlFile before readXmlDocument, edit the DOM in memory and save it with writeDocument.
 * Request building runs from buildParams through buildEncryptedPayload, which reads the token idx
 * from preferences or the registry and encrypts it with encryptWithPublicKey.
 */
package com.belnovex.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class FPUtility {
    /**
     * Resolved once at class load from the external storage root, so the registry path is fixed
     * for the life of the process; the directory name starts with a dot.
     */
    private static final String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.BelnoVex/";
    /**
     * Single shared instance, created on the first call of either getInstance or initInstance.
     */
    private static FPUtility instance = null;
    /**
     * Static context behind every preferences, package and system-service call; only initInstance
     * assigns it, so calling those methods before initInstance throws NullPointerException on the
     * null context.
     */
    private static Context appContext;
    /**
     * Full path of the registry file inside storageDir; getXmlFile and ensureXmlFile both build
     * their File from it.
     */
    private static final String xmlFilePath = storageDir + "belnoVex.xml";
    /**
     * Cached registry File; readXmlDocument uses it directly, so getXmlFile or ensureXmlFile must
     * have set it before any read.
     */
    private File xmlFile;

    /**
     * Returns the singleton without touching appContext, unlike initInstance, so a caller here
     * still depends on an earlier initInstance call.
     */
    protected static FPUtility getInstance() {
        if(instance == null){
            instance = new FPUtility();
        }
        return instance;
    }

    /**
     * Builds the File lazily on first use; ensureXmlFile later replaces it with a new File for the
     * same path.
     */
    private File getXmlFile() {
        if (this.xmlFile == null) {
            this.xmlFile = new File(xmlFilePath);
        }
        return this.xmlFile;
    }

    /**
     * Parses the registry into a DOM and returns null on an empty file or any failure, so every
     * caller must check for null. Parser, SAX and I/O errors are logged, and any other Throwable,
     * including a null xmlFile, returns null without logging.
     */
    private Document readXmlDocument() {
        try {
            try {
                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                // A zero-length file is not handed to the parser, since a document with no root
                // element would raise a SAXException instead of yielding null quietly.
                return this.xmlFile.length() == 0L ? null : builder.parse(this.xmlFile);
            } catch (ParserConfigurationException e) {
                FPLogger.e("ReadFile Error", "", e);
            } catch (SAXException e) {
                FPLogger.e("ReadFile Error", "", e);
            } catch (IOException e) {
                FPLogger.e("ReadFile Error", "", e);
            }

            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Creates the singleton if needed and always replaces the shared context, so the most recent
     * caller's context is used by every later call on any reference to the instance.
     */
    protected static FPUtility initInstance(Context context){
        if(instance == null){
            instance = new FPUtility();
        }
        appContext = context;
        return instance;
    }

    /**
     * Creates the storage directory when missing, using mkdir, which makes only the last path
     * segment, then points xmlFile at the registry path; the file itself is not created here,
     * which writeXmlNode does when it must.
     */
    private void ensureXmlFile() {
        File dir = new File(storageDir);
        if (!dir.exists()) {
            dir.mkdir();
        }

        this.xmlFile = new File(xmlFilePath);
    }

    /**
     * Reads the application label through PackageManager for the context's own package; if that
     * lookup throws NameNotFoundException, the label is loaded from the context's ApplicationInfo
     * instead.
     */
    protected static String getAppName() {
        try {
            PackageManager packageManager = appContext.getPackageManager();
            return packageManager.getApplicationLabel(packageManager.getApplicationInfo(appContext.getPackageName(), 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return appContext.getApplicationInfo().loadLabel(appContext.getPackageManager()).toString();
        }
    }

    /**
     * Shows the pattern most getters follow: if the current key exists its value is used,
     * otherwise the legacy key's value, with false when neither is set; once a setter writes the
     * current key, the legacy value is never read again.
     */
    protected Boolean isIdentitySet() {
        return FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().prefIdentitySet()) ? FPPreferences.getInstance(appContext).getBoolean(FPConstants.getInstance().prefIdentitySet(), false) : FPPreferences.getInstance(appContext).getBoolean(FPConstants.getInstance().legacyPrefIdentitySet(), false);
    }

    /**
     * Builds "API Level : N(NAME)" by taking the public field of Build.VERSION_CODES at index
     * SDK_INT and using its name; any exception, such as an index beyond the field count, falls
     * back to "API Level : N".
     */
    protected String getApiLevelInfo() {
        try {
            return String.format("API Level : %d(%s)", Build.VERSION.SDK_INT, Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT].getName());
        } catch (Exception e) {
            return String.format("API Level : %d", Build.VERSION.SDK_INT);
        }
    }

    protected String getPublicKey() {
        // Reads only the current key with no legacy fallback; encryptWithPublicKey passes payloads
        // through unencrypted when this value is empty.
        return FPPreferences.getInstance(appContext).getStringOrEmpty(FPConstants.getInstance().prefPublicKey());
    }

    protected String getPackageName() {
        String packageName = appContext.getPackageName();
        // Replaces a missing package name with the literal text "null", so the element-name
        // lookups and equals calls in the registry methods always get a non-null string.
        return packageName == null ? "null" : packageName;
    }

    protected boolean isPushEnabled() {
        return FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().prefPushEnabled()) ? FPPreferences.getInstance(appContext).getBoolean(FPConstants.getInstance().prefPushEnabled(), false) : FPPreferences.getInstance(appContext).getBoolean(FPConstants.getInstance().legacyPrefPushEnabled(), false);
    }

    protected String getFpVersion() {
        return FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().prefFpVersion()) ? FPPreferences.getInstance(appContext).getStringOrEmpty(FPConstants.getInstance().prefFpVersion()) : FPPreferences.getInstance(appContext).getStringOrEmpty(FPConstants.getInstance().legacyPrefFpVersion());
    }

    protected String getOsVersion() {
        // Returns the user-visible release string, while getSdkVersionString returns the numeric
        // API level.
        return Build.VERSION.RELEASE;
    }

    protected String getSystemVersion() {
        return FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().prefSystemVersion()) ? FPPreferences.getInstance(appContext).getStringOrEmpty(FPConstants.getInstance().prefSystemVersion()) : FPPreferences.getInstance(appContext).getStringOrEmpty(FPConstants.getInstance().legacyPrefSystemVersion());
    }

    protected String getDeviceToken() {
        return FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().prefDeviceTokens()) ? FPPreferences.getInstance(appContext).getStringOrEmpty(FPConstants.getInstance().prefDeviceTokens()) : FPPreferences.getInstance(appContext).getStringOrEmpty(FPConstants.getInstance().legacyPrefDeviceTokens());
    }

    /**
     * Splits the comma-joined value that setDeviceTokens writes back into a mutable list, reading
     * the legacy key only when the current one is absent. For example "a,b" becomes [a, b], and an
     * empty value gives an empty list rather than a list holding one empty string. A token
     * containing a comma comes back as two entries.
     */
    protected ArrayList getDeviceTokens() {
        String tokens;
        if (FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().prefDeviceTokens())) {
            tokens = FPPreferences.getInstance(appContext).getStringOrEmpty(FPConstants.getInstance().prefDeviceTokens());
            return TextUtils.isEmpty(tokens) ? new ArrayList() : new ArrayList(Arrays.asList(tokens.split(",")));
        } else {
            tokens = FPPreferences.getInstance(appContext).getStringOrEmpty(FPConstants.getInstance().legacyPrefDeviceTokens());
            return TextUtils.isEmpty(tokens) ? new ArrayList() : new ArrayList(Arrays.asList(tokens.split(",")));
        }
    }

    /**
     * Returns -1 when neither key holds a value, so -1 marks an offset that was never stored.
     */
    protected int getStoredTimeZone() {
        return FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().prefTimeZone()) ? FPPreferences.getInstance(appContext).getInt(FPConstants.getInstance().prefTimeZone(), -1) : FPPreferences.getInstance(appContext).getInt(FPConstants.getInstance().legacyPrefTimeZone(), -1);
    }

    /**
     * Gives the default zone's offset from UTC at this moment, daylight saving included, in whole
     * minutes; an offset of 32,400,000 ms divides to 540, and integer division drops any
     * sub-minute remainder.
     */
    protected int getTimeZoneOffsetMinutes() {
        TimeZone zone = TimeZone.getDefault();
        return zone.getOffset(Calendar.getInstance(zone).getTimeInMillis()) / 60000;
    }

    protected String getStoredToken() {
        return FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().prefToken()) ? FPPreferences.getInstance(appContext).getStringOrEmpty(FPConstants.getInstance().prefToken()) : FPPreferences.getInstance(appContext).getStringOrEmpty(FPConstants.getInstance().legacyPrefToken());
    }

    /**
     * Reads the installed package's version code, returning -1 when the package lookup throws.
     */
    protected int getVersionCode() {
        PackageManager packageManager = appContext.getPackageManager();

        int versionCode;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionCode = -1;
        }

        return versionCode;
    }

    /**
     * Reads the installed package's version name, returning an empty string when the lookup
     * throws.
     */
    protected String getVersionName() {
        PackageManager packageManager = appContext.getPackageManager();

        String versionName;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "";
        }

        return versionName;
    }

    /**
     * Below Android M permissions are granted at install time, so the result is true; from M
     * through the release before R both runtime read and write permissions must be granted; from R
     * on only all-files access counts and the two runtime permissions are not consulted.
     */
    protected boolean hasStoragePermission() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return Environment.isExternalStorageManager();
            }

            granted = appContext.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED && appContext.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        }

        return granted;
    }

    /**
     * A stored check time of 0 means none was recorded, and that never counts as expired.
     * Otherwise the absolute gap, so a clock set backwards also counts, is truncated to whole days
     * and must exceed 180: a gap of 180.9 days gives 180 and is not expired, while 181 days is.
     */
    protected boolean isSessionExpired() {
        long lastCheck = this.getLastCheckTime();
        if (lastCheck != 0L) {
            long elapsed = System.currentTimeMillis() - lastCheck;
            elapsed = Math.abs(elapsed);
            long days = TimeUnit.MILLISECONDS.toDays(elapsed);
            if (days > 180L) {
                return true;
            }
        }

        return false;
    }

    /**
     * A network that is still connecting counts as available; with no active network
     * getActiveNetworkInfo returns null and the result is false.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Both keys are removed, since removing only the current one would let isAutoPushRegistered
     * fall back to the legacy value.
     */
    protected void clearAutoPushFlags() {
        FPPreferences.getInstance(appContext).remove(FPConstants.getInstance().legacyPrefAutoPushRegistered());
        FPPreferences.getInstance(appContext).remove(FPConstants.getInstance().prefAutoPushRegistered());
    }

    /**
     * Both keys are removed, since getAppKey would otherwise fall back to a remaining legacy
     * value.
     */
    protected void clearAppKeys() {
        FPPreferences.getInstance(appContext).remove(FPConstants.getInstance().legacyPrefAppKey());
        FPPreferences.getInstance(appContext).remove(FPConstants.getInstance().prefAppKey());
    }

    /**
     * Prunes the stored campaign list to entries dated today in UTC and writes the result back
     * under the same key. Each entry's date is reformatted from yyyyMMddHHmm to yyyyMMdd by
     * formatDate, which uses the default zone for both parse and format, so the digits are just
     * cut to their first eight. An entry with a missing or unparseable date turns into "" and is
     * dropped. If the stored text is not a JSON array, nothing is written.
     */
    protected void removeStaleEntries() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The formatter is set to UTC before formatting so today's date is taken on the same clock
        // as the UTC stamps that recordCampaignEntry writes.
        String today = format.format(Calendar.getInstance().getTimeInMillis());
        String key = FPConstants.getInstance().prefCampaignEntries();
        String stored = FPPreferences.getInstance(appContext).getStringOrEmpty(key);
        if (TextUtils.isEmpty(stored)) {
            return;
        }

        JSONArray kept = new JSONArray();

        try {
            JSONArray entries = new JSONArray(stored);

            // Only entries recorded today (UTC) are kept.
            for(int i = 0; i < entries.length(); ++i) {
                JSONObject entry = entries.getJSONObject(i);
                if (this.formatDate("yyyyMMddHHmm", "yyyyMMdd", entry.optString(FPConstants.getInstance().campaignEntryDate())).equals(today)) {
                    kept.put(entry);
                }
            }

            // Rewrites the key even when every entry was kept, and an array left empty is stored
            // as an empty JSON array rather than removed.
            FPPreferences.getInstance(appContext).putValue(key, kept.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the identity under both keys; the identity-set flag is left as it is, so
     * registerDevice still sees it as set.
     */
    protected void clearDeviceIdentity() {
        FPPreferences.getInstance(appContext).remove(FPConstants.getInstance().legacyPrefIdentity());
        FPPreferences.getInstance(appContext).remove(FPConstants.getInstance().prefIdentity());
    }

    /**
     * The legacy key is removed through the default SharedPreferences editor with a synchronous
     * commit, and the current key through FPPreferences.
     */
    protected void clearPushSettings() {
        FPPreferences.getInstance(appContext).getDefaultPrefs().edit().remove(FPConstants.getInstance().legacyPrefPushEnabled()).commit();
        FPPreferences.getInstance(appContext).remove(FPConstants.getInstance().prefPushEnabled());
    }

    /**
     * On R and later the height is the window bounds minus the top and bottom system-bar insets,
     * taken ignoring visibility so hidden bars still count; bounds of 2400 with insets of 80 and
     * 48 give 2272. Older versions use the default display's heightPixels, and a null
     * WindowManager gives 0.
     */
    protected int getWindowHeight(Activity activity) {
        WindowManager windowManager = activity.getWindowManager();
        int height;
        if (windowManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
                Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                height = metrics.getBounds().height() - insets.top - insets.bottom;
            } else {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                height = displayMetrics.heightPixels;
            }
        } else {
            height = 0;
        }

        return height;
    }

    /**
     * Null or empty input is returned unchanged; otherwise HTML entities and the custom markers
     * are decoded with regex replaceAll.
     */
    protected String unescapeHtml(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }

        // The &amp; entity is decoded after the others, so "&amp;lt;" becomes "&lt;" rather than
        // "<" and only one level of escaping is removed. In the "<bs>" replacement the Java
        // literal holds two backslashes, which replaceAll reads as one literal backslash, matching
        // what unescapeLineBreaks produces.
        return text
                .replaceAll("&lt;", "<")
                .replaceAll("&gt;", ">")
                .replaceAll("&quot;", "\"")
                .replaceAll("&#039;", "'")
                .replaceAll("&amp;", "&")
                .replaceAll("<br>", "\n")
                .replaceAll("<bs>", "\\\\")
                .replaceAll("<quat>", "\"");
    }

    /**
     * Decodes the Base64 X.509 key, builds a public key with the configured key algorithm,
     * encrypts the platform-charset bytes of plainText in a single doFinal with the configured
     * transformation and returns single-line Base64. doFinal must accept the whole plaintext at
     * once; when it cannot, IllegalBlockSizeException lands in the catch and yields the fallback.
     */
    protected String encryptWithPublicKey(String publicKey, String plainText) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(FPConstants.getInstance().keyAlgorithm());
            // An empty or malformed key string produces an empty or invalid spec, which fails with
            // InvalidKeySpecException or IllegalArgumentException and reaches the fallback below.
            PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance(FPConstants.getInstance().cipherTransformation());
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(plainText.getBytes()), Base64.NO_WRAP);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidKeySpecException | IllegalArgumentException e) {
            e.printStackTrace();
            // Without a stored public key the payload goes as it is; a key that fails sends none.
            return TextUtils.isEmpty(publicKey) ? plainText : "";
        }
    }

    /**
     * Reads one value from the registry. When tagName is the package tag, it returns the package
     * element's name if that element exists, which works as a presence check. Mode 3 returns
     * appKey itself when an app element carries it, and mode 4 returns the text of the child named
     * tagName under that app element. Any other mode, a missing or unreadable file, missing
     * permission, disabled file access or no match gives "".
     */
    protected String getFileValue(String appKey, String tagName, int mode) {
        String message;
        if (!this.isFileAccessEnabled()) {
            message = "File Access False.";
        } else {
            if (!this.hasStoragePermission()) {
                message = "Permission Denied.";
                FPLogger.i("getFileValue", message);
                return "";
            }

            this.ensureXmlFile();
            String packageName = this.getPackageName();
            Document document = this.readXmlDocument();
            if (document == null) {
                return "";
            }

            String value = "";

            try {
                // The package name serves as an element name, and only the first element with that
                // name anywhere in the document is examined.
                Node packageNode = document.getElementsByTagName(packageName).item(0);
                if (tagName.equals(FPConstants.getInstance().xmlPackage())) {
                    if (packageNode != null) {
                        value = packageNode.getNodeName();
                    }
                } else if (packageNode != null && packageName.equals(packageNode.getNodeName())) {
                    NodeList appNodes = packageNode.getChildNodes();

                    // The outer loop keeps scanning after a mode-4 match, so if several app
                    // elements share the key, the last one's value is returned.
                    for(int i = 0; i < appNodes.getLength(); ++i) {
                        Node appNode = appNodes.item(i);
                        if (FPConstants.getInstance().xmlApp().equals(appNode.getNodeName())) {
                            // Mode 3 checks that the app key exists; mode 4 reads the named child of that app key.
                            if (mode == 3) {
                                // getNamedItem returns null for an app element lacking the key
                                // attribute, and the following call throws NullPointerException;
                                // the catch below then returns whatever value was found before it.
                                if (appNode.getAttributes() != null && appKey.equals(appNode.getAttributes().getNamedItem(FPConstants.getInstance().xmlAppKeyAttribute()).getNodeValue())) {
                                    return appNode.getAttributes().getNamedItem(FPConstants.getInstance().xmlAppKeyAttribute()).getNodeValue();
                                }
                            } else {
                                NodeList childNodes = appNode.getChildNodes();

                                for(int j = 0; j < childNodes.getLength(); ++j) {
                                    Node child = childNodes.item(j);
                                    if (child.getTextContent() != null && tagName.equals(child.getNodeName()) && mode == 4 && appKey.equals(appNode.getAttributes().getNamedItem(FPConstants.getInstance().xmlAppKeyAttribute()).getNodeValue())) {
                                        value = child.getTextContent();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            return value;
        }

        FPLogger.i("getFileValue", message);
        return "";
    }

    /**
     * Parses text with the source pattern and renders it with the target pattern, both in the
     * default locale and time zone; for example yyyyMMddHHmm to yyyyMMdd keeps the first eight
     * digits. Unparseable text yields "" after the stack trace is printed.
     */
    protected String formatDate(String sourcePattern, String targetPattern, String text) {
        try {
            SimpleDateFormat sourceFormat = new SimpleDateFormat(sourcePattern);
            Date date = sourceFormat.parse(text);
            SimpleDateFormat targetFormat = new SimpleDateFormat(targetPattern);
            return targetFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Copies each Bundle entry into a JSONObject through JSONObject.wrap, which converts
     * collections, arrays and maps into their JSON forms. A key whose put throws is skipped
     * instead of ending the copy, and a null bundle yields an empty object.
     */
    protected JSONObject bundleToJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        if (bundle == null) {
            return json;
        }

        for (String key : bundle.keySet()) {
            try {
                json.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException ignored) {

            }
        }

        return json;
    }

    /**
     * Runs the identity step once: while the identity-set flag is false, the stored identity is
     * hashed and written back under the current key, then the flag is set so later calls skip. An
     * empty identity is stored unchanged because hashString returns empty input as it is.
     */
    protected void registerDevice() {
        // initInstance returns this same singleton while reapplying the current context.
        FPUtility utility = initInstance(appContext);
        if (!utility.isIdentitySet()) {
            String identity = utility.getIdentity();
            String hashed = utility.hashString(identity);
            utility.storeIdentityAndMark(hashed);
        }
    }

    protected void setAppVersionCode(int value) {
        FPPreferences.getInstance(appContext).putValue(FPConstants.getInstance().prefAppVersionCode(), value);
    }

    protected void setLastCheckTime(long time) {
        FPPreferences.getInstance(appContext).putValue(FPConstants.getInstance().prefLastCheckTime(), time);
    }

    /**
     * Stored as one comma-joined string under the current key only; getDeviceTokens splits it
     * back, so tokens must not contain commas to survive the round trip.
     */
    protected void setDeviceTokens(ArrayList tokens) {
        FPPreferences.getInstance(appContext).putValue(FPConstants.getInstance().prefDeviceTokens(), TextUtils.join(",", tokens));
    }

    /**
     * Serializes the whole DOM over the target file with a default Transformer. Registry edits are
     * made in memory, so each change must end with this call to reach the disk; a transform
     * failure is printed and leaves the file as the transformer left it.
     */
    protected void writeDocument(Document document, File file) {
        try {
            DOMSource source = new DOMSource(document);
            TransformerFactory.newInstance().newTransformer().transform(source, new StreamResult(file));
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }

    }

    protected void setAutoPushRegistered(boolean registered) {
        FPPreferences.getInstance(appContext).putValue(FPConstants.getInstance().prefAutoPushRegistered(), registered);
    }

    // The two bounds may be given in either order.
    protected boolean isInRange(int bound1, int bound2, int value) {
        // Both ends are inclusive: for (10, 5, 7) bound2 is not greater, so the test is 7 >= 5 and
        // 7 <= 10, which is true; equal bounds accept only that one value.
        return bound2 > bound1 ? value >= bound1 && value <= bound2 : value >= bound2 && value <= bound1;
    }

    /**
     * Returns true for any non-empty value. For null or empty it returns false and reports code
     * and message only when the listener is a NetworkUtility.ObjectListener; other listener types
     * get no call.
     */
    protected boolean checkNotEmptyOrNotify(String value, String code, String message, Object listener) {
        if (TextUtils.isEmpty(value)) {
            if (listener != null && listener instanceof NetworkUtility.ObjectListener) {
                ((NetworkUtility.ObjectListener)listener).onError(code, message);
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Finds the app element for appKey under the package element and overwrites the text of the
     * known children it already has; absent children are not created. It returns true at the first
     * match, and false when the package element is missing, no key matches, or a
     * NullPointerException occurs, such as from an app element without the key attribute.
     */
    protected boolean updateAppKeyNode(String packageName, String appKey, String idx, String token, String model, String apiLevel, String osVersion, Document document) {
        try {
            Node packageNode = document.getElementsByTagName(packageName).item(0);
            if (packageNode == null || !packageName.equals(packageNode.getNodeName())) {
                return false;
            }

            NodeList appNodes = packageNode.getChildNodes();

            for(int i = 0; i < appNodes.getLength(); ++i) {
                Node appNode = appNodes.item(i);
                if (FPConstants.getInstance().xmlApp().equals(appNode.getNodeName()) && appNode.getAttributes() != null) {
                    // Logs every app key visited, not only the matching one.
                    FPLogger.d("checkAppkeyAndUpdate", "xml Appkey : " + appNode.getAttributes().getNamedItem(FPConstants.getInstance().xmlAppKeyAttribute()).getNodeValue());
                    if (appNode.getAttributes().getNamedItem(FPConstants.getInstance().xmlAppKeyAttribute()).getNodeValue().equals(appKey)) {
                        NodeList childNodes = appNode.getChildNodes();

                        for(int j = 0; j < childNodes.getLength(); ++j) {
                            Node child = childNodes.item(j);
                            if (FPConstants.getInstance().xmlIdx().equals(child.getNodeName())) {
                                child.setTextContent(idx);
                            } else if (FPConstants.getInstance().xmlToken().equals(child.getNodeName())) {
                                child.setTextContent(token);
                            } else if (FPConstants.getInstance().xmlModel().equals(child.getNodeName())) {
                                child.setTextContent(model);
                            } else if (FPConstants.getInstance().xmlOs().equals(child.getNodeName())) {
                                // The os child receives the API-level text and the sdk-version
                                // child the OS release, the same mapping writeXmlNode uses when it
                                // creates them.
                                child.setTextContent(apiLevel);
                            } else if (FPConstants.getInstance().xmlSdkVersion().equals(child.getNodeName())) {
                                child.setTextContent(osVersion);
                            }
                        }

                        return true;
                    }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Both keys are removed, since getDeviceToken and getDeviceTokens would otherwise fall back to
     * the legacy value.
     */
    protected void clearDeviceTokens() {
        FPPreferences.getInstance(appContext).remove(FPConstants.getInstance().legacyPrefDeviceTokens());
        FPPreferences.getInstance(appContext).remove(FPConstants.getInstance().prefDeviceTokens());
    }

    /**
     * Returns the shorter side of the usable window, e.g. 1080 for a 1080 by 2272 window. On R and
     * later all four system-bar insets are subtracted from the bounds first, while older versions
     * use the raw display metrics; a null WindowManager gives 0.
     */
    protected int getSmallerWindowDimension(Activity activity) {
        WindowManager windowManager = activity.getWindowManager();
        if (windowManager == null) {
            return 0;
        }

        int width;
        int height;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
            Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            width = metrics.getBounds().width() - insets.left - insets.right;
            height = metrics.getBounds().height() - insets.top - insets.bottom;
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            width = displayMetrics.widthPixels;
            height = displayMetrics.heightPixels;
        }

        return width <= height ? width : height;
    }

    /**
     * Looks up the platform dimension named status_bar_height; getIdentifier returns 0 when no
     * such resource exists, and the method then returns 0.
     */
    protected int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Uses literal, non-regex replacement and decodes only the three custom markers, no HTML
     * entities. Unlike unescapeHtml it has no null check, so a null text throws
     * NullPointerException.
     */
    protected String unescapeLineBreaks(String text) {
        return text
                .replace("<br>", "\n")
                .replace("<bs>", "\\")
                .replace("<quat>", "\"");
    }

    /**
     * Assembles the request parameters: the app and secret keys as given, the encrypted token
     * payload, the fixed device type "A" and the numeric country code, which is -1 when unknown.
     * Building the payload reads the XML registry, so this call may touch external storage.
     */
    protected HashMap<Object, Object> buildParams(String appKey, String secretKey) {
        HashMap params = new HashMap();
        params.put(FPConstants.getInstance().paramAppKey(), appKey);
        params.put(FPConstants.getInstance().paramSecretKey(), secretKey);
        params.put(FPConstants.getInstance().paramTokenInfo(), this.buildEncryptedPayload(appKey));
        params.put(FPConstants.getInstance().paramDeviceType(), "A");
        params.put(FPConstants.getInstance().paramCountry(), this.getCountryCode());
        return params;
    }

    protected void setCountryCode(int value) {
        FPPreferences.getInstance(appContext).putValue(FPConstants.getInstance().prefCountryCode(), value);
    }

    /**
     * Stores idx and token for appKey in the shared registry along with the device model,
     * API-level text and OS release. Nothing is written if file access is disabled, storage
     * permission is missing, or idx or token is empty. Otherwise it takes one of four paths: a
     * missing or empty file gets a fresh document, a missing package element gets a new package
     * with one app, a package with no child nodes gets the app appended, and otherwise the
     * matching app is updated or a new one appended.
     */
    protected void writeXmlNode(String appKey, String idx, String token) {
        try {
            if (!this.isFileAccessEnabled()) {
                FPLogger.i("setXmlNode", "File Access False.");
                return;
            }

            if (!this.hasStoragePermission()) {
                FPLogger.i("setXmlNode", "Permission Denied.");
                return;
            }

            if (TextUtils.isEmpty(idx)) {
                FPLogger.i("setXmlNode", "Idx is null");
                return;
            }

            if (TextUtils.isEmpty(token)) {
                FPLogger.i("setXmlNode", "Token is null");
                return;
            }

            FPLogger.e("setXmlNode", "IDX : " + idx + " | Token : " + token);
            this.ensureXmlFile();
            String packageName = this.getPackageName();
            String model = this.getDeviceModel();
            String apiLevel = this.getApiLevelInfo();
            String osVersion = this.getOsVersion();
            File file = this.getXmlFile();
            Document document;
            // The first write builds the whole document as text with XmlSerializer and writes its
            // bytes, so no parsing is needed; createNewFile simply returns false when a
            // zero-length file already exists.
            if (!file.isFile() || file.length() == 0L) {
                file.createNewFile();
                FileOutputStream stream = new FileOutputStream(file);
                XmlSerializer serializer = Xml.newSerializer();
                StringWriter writer = new StringWriter();
                serializer.setOutput(writer);
                serializer.startDocument(null, true);
                serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                serializer.startTag(null, FPConstants.getInstance().xmlRoot());
                serializer.startTag(null, packageName);
                serializer.startTag(null, FPConstants.getInstance().xmlApp());
                serializer.attribute("", FPConstants.getInstance().xmlAppKeyAttribute(), appKey);
                serializer.startTag(null, FPConstants.getInstance().xmlIdx());
                serializer.text(idx);
                serializer.endTag(null, FPConstants.getInstance().xmlIdx());
                serializer.startTag(null, FPConstants.getInstance().xmlToken());
                serializer.text(token);
                serializer.endTag(null, FPConstants.getInstance().xmlToken());
                serializer.startTag(null, FPConstants.getInstance().xmlModel());
                serializer.text(model);
                serializer.endTag(null, FPConstants.getInstance().xmlModel());
                serializer.startTag(null, FPConstants.getInstance().xmlOs());
                serializer.text(apiLevel);
                serializer.endTag(null, FPConstants.getInstance().xmlOs());
                serializer.startTag(null, FPConstants.getInstance().xmlSdkVersion());
                serializer.text(osVersion);
                serializer.endTag(null, FPConstants.getInstance().xmlSdkVersion());
                serializer.endTag(null, FPConstants.getInstance().xmlApp());
                serializer.endTag(null, packageName);
                serializer.endTag(null, FPConstants.getInstance().xmlRoot());
                serializer.endDocument();
                serializer.flush();
                String xml = writer.toString();
                stream.write(xml.getBytes());
                stream.close();
                return;
            }

            // If the existing file fails to parse, readXmlDocument returns null and the next line
            // throws NullPointerException, which the outer catch absorbs, so nothing is written.
            document = this.readXmlDocument();
            Node packageNode = document.getElementsByTagName(packageName).item(0);
            if (packageNode == null || !packageName.equals(packageNode.getNodeName())) {
                // The new package element is appended under the document root beside entries of
                // other packages, and the whole document is then rewritten.
                Node root = document.getDocumentElement();
                Node newPackageNode = document.createElement(packageName);
                Element appNode = document.createElement(FPConstants.getInstance().xmlApp());
                appNode.setAttribute(FPConstants.getInstance().xmlAppKeyAttribute(), appKey);
                Node idxNode = document.createElement(FPConstants.getInstance().xmlIdx());
                idxNode.appendChild(document.createTextNode(idx));
                Node tokenNode = document.createElement(FPConstants.getInstance().xmlToken());
                tokenNode.appendChild(document.createTextNode(token));
                Node modelNode = document.createElement(FPConstants.getInstance().xmlModel());
                modelNode.appendChild(document.createTextNode(model));
                Node apiLevelNode = document.createElement(FPConstants.getInstance().xmlOs());
                apiLevelNode.appendChild(document.createTextNode(apiLevel));
                Node osVersionNode = document.createElement(FPConstants.getInstance().xmlSdkVersion());
                osVersionNode.appendChild(document.createTextNode(osVersion));
                appNode.appendChild(idxNode);
                appNode.appendChild(tokenNode);
                appNode.appendChild(modelNode);
                appNode.appendChild(apiLevelNode);
                appNode.appendChild(osVersionNode);
                newPackageNode.appendChild(appNode);
                root.appendChild(newPackageNode);
                this.writeDocument(document, this.xmlFile);
            } else if (packageNode.getChildNodes().getLength() == 0) {
                // The package element has no child nodes at all, not even whitespace text, so the
                // new app element becomes its first child.
                NodeList packageNodes = document.getDocumentElement().getElementsByTagName(packageName);
                Element appNode = document.createElement(FPConstants.getInstance().xmlApp());
                appNode.setAttribute(FPConstants.getInstance().xmlAppKeyAttribute(), appKey);
                Node idxNode = document.createElement(FPConstants.getInstance().xmlIdx());
                idxNode.appendChild(document.createTextNode(idx));
                Node tokenNode = document.createElement(FPConstants.getInstance().xmlToken());
                tokenNode.appendChild(document.createTextNode(token));
                Node modelNode = document.createElement(FPConstants.getInstance().xmlModel());
                modelNode.appendChild(document.createTextNode(model));
                Node apiLevelNode = document.createElement(FPConstants.getInstance().xmlOs());
                apiLevelNode.appendChild(document.createTextNode(apiLevel));
                Node osVersionNode = document.createElement(FPConstants.getInstance().xmlSdkVersion());
                osVersionNode.appendChild(document.createTextNode(osVersion));
                appNode.appendChild(idxNode);
                appNode.appendChild(tokenNode);
                appNode.appendChild(modelNode);
                appNode.appendChild(apiLevelNode);
                appNode.appendChild(osVersionNode);
                packageNodes.item(0).appendChild(appNode);
                this.writeDocument(document, file);
            } else {
                try {
                    // Update the existing entry for this app key, or add a new one.
                    if (!this.updateAppKeyNode(packageName, appKey, idx, token, model, apiLevel, osVersion, document)) {
                        // Reached only when no app element already holds this key, so the new
                        // element is appended after the existing ones.
                        NodeList packageNodes = document.getDocumentElement().getElementsByTagName(packageName);
                        Element appNode = document.createElement(FPConstants.getInstance().xmlApp());
                        appNode.setAttribute(FPConstants.getInstance().xmlAppKeyAttribute(), appKey);
                        Node idxNode = document.createElement(FPConstants.getInstance().xmlIdx());
                        idxNode.appendChild(document.createTextNode(idx));
                        Node tokenNode = document.createElement(FPConstants.getInstance().xmlToken());
                        tokenNode.appendChild(document.createTextNode(token));
                        Node modelNode = document.createElement(FPConstants.getInstance().xmlModel());
                        modelNode.appendChild(document.createTextNode(model));
                        Node apiLevelNode = document.createElement(FPConstants.getInstance().xmlOs());
                        apiLevelNode.appendChild(document.createTextNode(apiLevel));
                        Node osVersionNode = document.createElement(FPConstants.getInstance().xmlSdkVersion());
                        osVersionNode.appendChild(document.createTextNode(osVersion));
                        appNode.appendChild(idxNode);
                        appNode.appendChild(tokenNode);
                        appNode.appendChild(modelNode);
                        appNode.appendChild(apiLevelNode);
                        appNode.appendChild(osVersionNode);
                        packageNodes.item(0).appendChild(appNode);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                // Runs even when the update above threw, so any children already changed in memory
                // are still saved.
                this.writeDocument(document, file);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    protected void setPushEnabled(boolean enabled) {
        FPPreferences.getInstance(appContext).putValue(FPConstants.getInstance().prefPushEnabled(), enabled);
    }

    /**
     * Checks only the current key, unlike isAppVersionCodeStored and the other stored-checks that
     * also accept the legacy key.
     */
    protected boolean isAutoPushRegisteredStored() {
        return FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().prefAutoPushRegistered());
    }

    protected void clearToken() {
        FPPreferences.getInstance(appContext).remove(FPConstants.getInstance().legacyPrefToken());
        FPPreferences.getInstance(appContext).remove(FPConstants.getInstance().prefToken());
    }

    protected void setTzOffset(int offset) {
        FPPreferences.getInstance(appContext).putValue(FPConstants.getInstance().prefTimeZone(), offset);
    }

    /**
     * Removes the first app element carrying appKey under this package's element and rewrites the
     * file; nothing is written when no element matches. The package element itself stays, so a
     * later writeXmlNode adds to it again.
     */
    protected void deleteXmlNode(String appKey) {
        String message;
        if (!this.isFileAccessEnabled()) {
            message = "File Access False.";
        } else {
            if (!this.hasStoragePermission()) {
                message = "Permission Denied.";
                FPLogger.i("deleteNode", message);
                return;
            }

            this.ensureXmlFile();
            String packageName = this.getPackageName();
            Document document = this.readXmlDocument();
            if (document == null) {
                return;
            }

            try {
                NodeList packageNodes = document.getElementsByTagName(packageName);
                Node packageNode = packageNodes.item(0);
                if (packageNode != null && packageName.equals(packageNode.getNodeName())) {
                    NodeList appNodes = packageNode.getChildNodes();

                    for(int i = 0; i < appNodes.getLength(); ++i) {
                        Node appNode = appNodes.item(i);
                        if (FPConstants.getInstance().xmlApp().equals(appNode.getNodeName()) && appNode.getAttributes() != null && appKey.equals(appNode.getAttributes().getNamedItem(FPConstants.getInstance().xmlAppKeyAttribute()).getNodeValue())) {
                            appNode.getParentNode().removeChild(appNode);
                            this.writeDocument(document, this.xmlFile);
                            // The loop stops after one removal, since child NodeLists are live and
                            // removing an item shifts the indices of those after it.
                            break;
                        }
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            return;
        }

        FPLogger.i("deleteNode", message);
    }

    /**
     * True when either key holds a value, so a legacy value that has not been migrated yet still
     * counts as stored.
     */
    protected boolean isAppVersionCodeStored() {
        return FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().prefAppVersionCode())
                || FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().legacyPrefAppVersionCode());
    }

    protected void clearTokenIdx() {
        FPPreferences.getInstance(appContext).remove(FPConstants.getInstance().legacyPrefTokenIdx());
        FPPreferences.getInstance(appContext).remove(FPConstants.getInstance().prefTokenIdx());
    }

    /**
     * Digests the platform-charset bytes of text with the configured algorithm and renders the
     * digest as lowercase hex. Null or empty input is returned as it is, and an unavailable
     * algorithm yields null.
     */
    protected String hashString(String text) {
        String hash = null;
        if (TextUtils.isEmpty(text)) {
            return text;
        } else {
            try {
                MessageDigest digest = MessageDigest.getInstance(FPConstants.getInstance().digestAlgorithm());
                byte[] bytes = digest.digest(text.getBytes());
                StringBuilder builder = new StringBuilder();

                // Two lowercase hex digits per byte.
                for(int i = 0; i < bytes.length; ++i) {
                    // Adding 256 to the unsigned byte forces three hex digits whose first is 1,
                    // which substring(1) drops: 0x0A gives 266, "10a", then "0a", and -1 gives
                    // 511, "1ff", then "ff".
                    builder.append(Integer.toString((bytes[i] & 255) + 256, 16).substring(1));
                }

                hash = builder.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            return hash;
        }
    }

    protected boolean isAppVersionNameStored() {
        return FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().prefAppVersionName()) || FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().legacyPrefAppVersionName());
    }

    /**
     * Writes the flag under the current key only; isIdentitySet then stops consulting the legacy
     * key.
     */
    protected void markIdentitySet() {
        FPPreferences.getInstance(appContext).putValue(FPConstants.getInstance().prefIdentitySet(), true);
    }

    /**
     * Builds the token payload from the current UTC minute as yyyyMMddHHmm and an idx taken from
     * the current token-idx preference, or from the registry entry for appKey when that preference
     * is unset. The two fill tokenInfoFormat in that order, and the result is encrypted with the
     * stored public key.
     */
    protected String buildEncryptedPayload(String appKey) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = format.format(new Date());
        FPUtility utility = initInstance(appContext);
        // The registry is read even when the preference exists, because its value is computed as
        // the default argument.
        String fileIdx = this.getFileValue(appKey, FPConstants.getInstance().xmlIdx(), 4);
        // Only the current key is consulted, so a token idx stored under the legacy key alone is
        // not used here.
        String idx = FPPreferences.getInstance(appContext).getString(FPConstants.getInstance().prefTokenIdx(), fileIdx);
        String publicKey = this.getPublicKey();
        String payload = String.format(FPConstants.getInstance().tokenInfoFormat(), idx, now);
        return utility.encryptWithPublicKey(publicKey, payload);
    }

    protected boolean isCountryCodeStored() {
        return FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().prefCountryCode()) || FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().legacyPrefCountryCode());
    }

    /**
     * Performs the same idx lookup as buildEncryptedPayload without encrypting it, including the
     * registry read made before the preference is checked.
     */
    protected String getTokenIdxOrFileIdx(String appKey) {
        String fileIdx = this.getFileValue(appKey, FPConstants.getInstance().xmlIdx(), 4);
        return FPPreferences.getInstance(appContext).getString(FPConstants.getInstance().prefTokenIdx(), fileIdx);
    }

    protected boolean isTokenIdxStored() {
        return FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().prefTokenIdx()) || FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().legacyPrefTokenIdx());
    }

    protected boolean isPushEnabledStored() {
        return FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().prefPushEnabled());
    }

    /**
     * Scans the stored JSON array for an entry whose id field equals id; empty storage, malformed
     * JSON or no match gives false.
     */
    protected boolean containsCampaignEntry(String id) {
        try {
            String key = FPConstants.getInstance().prefCampaignEntries();
            String stored = FPPreferences.getInstance(appContext).getStringOrEmpty(key);
            String idKey = FPConstants.getInstance().campaignEntryId();
            if (!TextUtils.isEmpty(stored)) {
                JSONArray entries = new JSONArray(stored);

                for(int i = 0; i < entries.length(); ++i) {
                    JSONObject entry = entries.getJSONObject(i);
                    if (id.equals(entry.optString(idKey))) {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    protected boolean isFpVersionStored() {
        return FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().prefFpVersion()) || FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().legacyPrefFpVersion());
    }

    /**
     * Rejects null or empty input, and any input in which one of the blocked regular expressions
     * is found anywhere: comment markers, both quote kinds, parentheses, plus, semicolon, "%00"
     * and ampersand. The entries are regexes, so their metacharacters are escaped; for example
     * "a(b" matches "\\(" and is rejected. Each pattern is compiled anew on every call.
     */
    protected boolean isSafeInput(String input) {
        if (TextUtils.isEmpty(input)) {
            return false;
        }

        ArrayList<String> blocked = new ArrayList<>();
        blocked.add("\\<!--");
        blocked.add("\\-->");
        blocked.add("\"");
        blocked.add("'");
        blocked.add("\\(");
        blocked.add("\\)");
        blocked.add("  //sValid = sValid.replaceAll(\"\\%)");
        blocked.add("\\/\\*");
        blocked.add("\\*/");
        blocked.add("\\+");
        blocked.add("\\;");
        blocked.add("\\%00");
        blocked.add("&");

        for (String pattern : blocked) {
            if (Pattern.compile(pattern).matcher(input).find()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Appends an entry holding id and the current UTC minute as yyyyMMddHHmm to the stored list.
     * Stored entries are rebuilt as maps in a HashSet, so an entry with the same id and minute
     * collapses into one and the stored order is not kept. If nothing is stored or the text is not
     * a JSON array, the JSONException is printed and only the new entry remains.
     */
    protected void recordCampaignEntry(String id) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = format.format(new Date());
        Set entries = new HashSet();
        String key = FPConstants.getInstance().prefCampaignEntries();
        String idKey = FPConstants.getInstance().campaignEntryId();
        String dateKey = FPConstants.getInstance().campaignEntryDate();

        try {
            String stored = FPPreferences.getInstance(appContext).getStringOrEmpty(key);
            JSONArray storedEntries = new JSONArray(stored);

            for(int i = 0; i < storedEntries.length(); ++i) {
                HashMap entry = new HashMap();
                String storedId = storedEntries.getJSONObject(i).optString(idKey);
                String storedDate = storedEntries.getJSONObject(i).optString(dateKey);
                entry.put(idKey, storedId);
                entry.put(dateKey, storedDate);
                entries.add(entry);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap newEntry = new HashMap();
        newEntry.put(idKey, id);
        newEntry.put(dateKey, now);
        entries.add(newEntry);
        FPPreferences.getInstance(appContext).putValue(key, entries.toString());
    }

    protected boolean isSystemVersionStored() {
        return FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().prefSystemVersion()) || FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().legacyPrefSystemVersion());
    }

    /**
     * The identity is written before the flag, so an interruption between the two leaves the flag
     * unset and registerDevice runs again on the next call.
     */
    protected void storeIdentityAndMark(String identity) {
        this.setIdentity(identity);
        this.markIdentitySet();
    }

    protected boolean isTimeZoneStored() {
        return FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().prefTimeZone()) || FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().legacyPrefTimeZone());
    }

    // Moves values stored under the default-prefixed keys to their current keys.
    protected void migrateLegacyPrefs() {
        // Iterates every entry of the default SharedPreferences. Each of the thirteen mapped
        // legacy keys has its value copied to the current key through putValue and is then removed
        // from the defaults with a synchronous commit. Keys with no mapping, such as the legacy
        // device-token key, stay where they are and are still reached through the getters'
        // fallbacks.
        for (Map.Entry entry : FPPreferences.getInstance(appContext).getDefaultPrefs().getAll().entrySet()) {
            Object value = entry.getValue();
            String key = (String)entry.getKey();
            String newKey = null;

            if (FPConstants.getInstance().legacyPrefToken().equals(key)) {
                newKey = FPConstants.getInstance().prefToken();
            } else if (FPConstants.getInstance().legacyPrefTokenIdx().equals(key)) {
                newKey = FPConstants.getInstance().prefTokenIdx();
            } else if (FPConstants.getInstance().legacyPrefAppKey().equals(key)) {
                newKey = FPConstants.getInstance().prefAppKey();
            } else if (FPConstants.getInstance().legacyPrefSystemVersion().equals(key)) {
                newKey = FPConstants.getInstance().prefSystemVersion();
            } else if (FPConstants.getInstance().legacyPrefFpVersion().equals(key)) {
                newKey = FPConstants.getInstance().prefFpVersion();
            } else if (FPConstants.getInstance().legacyPrefAppVersionCode().equals(key)) {
                newKey = FPConstants.getInstance().prefAppVersionCode();
            } else if (FPConstants.getInstance().legacyPrefAppVersionName().equals(key)) {
                newKey = FPConstants.getInstance().prefAppVersionName();
            } else if (FPConstants.getInstance().legacyPrefCountryCode().equals(key)) {
                newKey = FPConstants.getInstance().prefCountryCode();
            } else if (FPConstants.getInstance().legacyPrefTimeZone().equals(key)) {
                newKey = FPConstants.getInstance().prefTimeZone();
            } else if (FPConstants.getInstance().legacyPrefIdentitySet().equals(key)) {
                newKey = FPConstants.getInstance().prefIdentitySet();
            } else if (FPConstants.getInstance().legacyPrefIdentity().equals(key)) {
                newKey = FPConstants.getInstance().prefIdentity();
            } else if (FPConstants.getInstance().legacyPrefPushEnabled().equals(key)) {
                newKey = FPConstants.getInstance().prefPushEnabled();
            } else if (FPConstants.getInstance().legacyPrefAutoPushRegistered().equals(key)) {
                newKey = FPConstants.getInstance().prefAutoPushRegistered();
            }

            // newKey stays null for unmapped keys, and TextUtils.isEmpty treats null as empty, so
            // those entries are skipped.
            if (!TextUtils.isEmpty(newKey)) {
                FPLogger.d("copyPrefs", "key : " + key + " ||  value : " + value.toString());
                FPPreferences.getInstance(appContext).putValue(newKey, value);
                // The removal comes after the copy, so an interrupted migration still leaves the
                // value readable under one of the two keys.
                FPPreferences.getInstance(appContext).getDefaultPrefs().edit().remove(key).commit();
            }
        }

    }

    protected void setAppKey(String value) {
        FPPreferences.getInstance(appContext).putValue(FPConstants.getInstance().prefAppKey(), value);
    }

    protected void setAppVersionName(String value) {
        FPPreferences.getInstance(appContext).putValue(FPConstants.getInstance().prefAppVersionName(), value);
    }

    protected void setFpVersion(String value) {
        FPPreferences.getInstance(appContext).putValue(FPConstants.getInstance().prefFpVersion(), value);
    }

    protected boolean isAutoPushRegistered() {
        return FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().prefAutoPushRegistered()) ? FPPreferences.getInstance(appContext).getBoolean(FPConstants.getInstance().prefAutoPushRegistered(), false) : FPPreferences.getInstance(appContext).getBoolean(FPConstants.getInstance().legacyPrefAutoPushRegistered(), false);
    }

    protected String getSdkVersionString() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    protected void setIdentity(String value) {
        FPPreferences.getInstance(appContext).putValue(FPConstants.getInstance().prefIdentity(), value);
    }

    protected String getAppKey() {
        // The current key takes precedence once it exists, which setAppKey ensures from then on.
        return FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().prefAppKey()) ? FPPreferences.getInstance(appContext).getStringOrEmpty(FPConstants.getInstance().prefAppKey()) : FPPreferences.getInstance(appContext).getStringOrEmpty(FPConstants.getInstance().legacyPrefAppKey());
    }

    protected void setPublicKey(String value) {
        FPPreferences.getInstance(appContext).putValue(FPConstants.getInstance().prefPublicKey(), value);
    }

    protected int getAppVersionCode() {
        // Returns -1 when neither key is set; setAppVersionCode writes only the current key.
        return FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().prefAppVersionCode()) ? FPPreferences.getInstance(appContext).getInt(FPConstants.getInstance().prefAppVersionCode(), -1) : FPPreferences.getInstance(appContext).getInt(FPConstants.getInstance().legacyPrefAppVersionCode(), -1);
    }

    protected void setSystemVersion(String value) {
        FPPreferences.getInstance(appContext).putValue(FPConstants.getInstance().prefSystemVersion(), value);
    }

    protected String getAppVersionName() {
        return FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().prefAppVersionName()) ? FPPreferences.getInstance(appContext).getStringOrEmpty(FPConstants.getInstance().prefAppVersionName()) : FPPreferences.getInstance(appContext).getStringOrEmpty(FPConstants.getInstance().legacyPrefAppVersionName());
    }

    protected void setToken(String value) {
        FPPreferences.getInstance(appContext).putValue(FPConstants.getInstance().prefToken(), value);
    }

    protected void setTokenIdx(String value) {
        FPPreferences.getInstance(appContext).putValue(FPConstants.getInstance().prefTokenIdx(), value);
    }

    protected long getLastCheckTime() {
        // Returns 0 when nothing has been recorded, which isSessionExpired treats as never
        // expiring.
        return FPPreferences.getInstance(appContext).getLong(FPConstants.getInstance().prefLastCheckTime(), 0L);
    }

    protected int getStoredCountryCode() {
        return FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().prefCountryCode()) ? FPPreferences.getInstance(appContext).getInt(FPConstants.getInstance().prefCountryCode(), -1) : FPPreferences.getInstance(appContext).getInt(FPConstants.getInstance().legacyPrefCountryCode(), -1);
    }

    protected String getTokenIdx() {
        return FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().prefTokenIdx()) ? FPPreferences.getInstance(appContext).getStringOrEmpty(FPConstants.getInstance().prefTokenIdx()) : FPPreferences.getInstance(appContext).getStringOrEmpty(FPConstants.getInstance().legacyPrefTokenIdx());
    }

    protected String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Maps the default locale's country to a numeric code from the country table. Two-letter codes
     * are matched against "cd_2" and three-letter codes against "cd_3", and the "cd_num" of the
     * last matching row is returned. Any other length, no match, or a JSON or null failure yields
     * -1, while a matching row without "cd_num" yields 0 through optInt.
     */
    protected int getCountryCode() {
        int code = -1;
        try {
            Locale locale = Locale.getDefault();
            String country = locale.getCountry();
            JSONArray countries = BelnoVexCountryCode.getCountryCodes();

            int i;
            JSONObject entry;
            String entryCode;
            if (country.trim().length() == 2) {
                for(i = 0; i < countries.length(); ++i) {
                    entry = (JSONObject)countries.get(i);
                    entryCode = entry.optString("cd_2");
                    if (country.trim().equals(entryCode)) {
                        code = entry.optInt("cd_num");
                    }
                }
            } else if (country.trim().length() == 3) {
                for(i = 0; i < countries.length(); ++i) {
                    entry = (JSONObject)countries.get(i);
                    entryCode = entry.optString("cd_3");
                    if (country.trim().equals(entryCode)) {
                        code = entry.optInt("cd_num");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return code;
    }

    protected boolean isFileAccessEnabled() {
        // Reads a static flag on FPConstants; writeXmlNode, getFileValue and deleteXmlNode check
        // it before touching storage.
        return FPConstants.fileAccessEnabled;
    }

    protected String getFingerSdkInt() {
        // Returns a fixed string; nothing here is read from the device.
        return "3706";
    }

    protected String getIdentity() {
        // Uses the same current-then-legacy lookup; after registerDevice has run, the current key
        // holds the hashed form.
        return FPPreferences.getInstance(appContext).contains(FPConstants.getInstance().prefIdentity()) ? FPPreferences.getInstance(appContext).getStringOrEmpty(FPConstants.getInstance().prefIdentity()) : FPPreferences.getInstance(appContext).getStringOrEmpty(FPConstants.getInstance().legacyPrefIdentity());
    }
}
