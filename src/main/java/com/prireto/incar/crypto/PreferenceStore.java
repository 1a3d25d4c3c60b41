/*
 * Keeps the app's shared session state and its key-value preferences, and inspects the TLS peer of
 * a socket. Every field is static and every method works on those statics, so the single instance
 * only gives callers an object to call through. init must run first: it stores the Context and the
 * preferences file name, and until then the read, write and remove methods return early without
 * touching storage. The socket helpers take the peer certificates from the SSL session. They log
 * them, store them in an app-private file, or turn the first one that encodes into a SHA-256 hex
 * fingerprint. md5, hexToBytes and toHexString serve the hashing.
 */
package com.prireto.incar.crypto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * The lint warning is silenced because the class keeps a Context in a static field.
 */
@SuppressLint("StaticFieldLeak")
public final class PreferenceStore {
    public static final PreferenceStore instance;
    /**
     * The digits are uppercase, so toHexString output is uppercase: the byte 0xAB gives "AB".
     */
    private static final char[] HEX_DIGITS;
    /**
     * Held only in memory: setSessionToken keeps it here, and clearSession sets it to an empty
     * string rather than null.
     */
    private static String sessionToken;
    private static boolean certCheckEnabled;
    private static boolean strictMode;
    private static boolean persistEnabled;
    private static boolean loggingEnabled;
    private static boolean cacheEnabled;
    private static boolean autoConnect;
    private static String locale;
    private static String region;
    private static int maxRetries;
    /**
     * Null until init runs. Each preference method checks it before anything else.
     */
    private static Context appContext;
    private static String logTag;
    /**
     * Fetched again from appContext on every read, write and remove, so it always matches the
     * current prefsName.
     */
    private static SharedPreferences prefs;
    private static File logFile;
    /**
     * Starts at the default set in the static block and is replaced by the name passed to init.
     */
    private static String prefsName;
    private static String deviceId;
    private static String hostAddress;
    private static String certNum;
    private static boolean demoMode;
    private static boolean connecting;
    private static boolean waiting;
    private static boolean networkAlertShown;
    private static int selectedIndex;

    public final String getSessionToken() {
        return PreferenceStore.sessionToken;
    }

    public final void setSessionToken(String sessionToken) {
        PreferenceStore.sessionToken = sessionToken;
    }

    public final boolean getCertCheckEnabled() {
        return PreferenceStore.certCheckEnabled;
    }

    public final void setCertCheckEnabled(boolean certCheckEnabled) {
        PreferenceStore.certCheckEnabled = certCheckEnabled;
    }

    public final boolean getStrictMode() {
        return PreferenceStore.strictMode;
    }

    public final void setStrictMode(boolean strictMode) {
        PreferenceStore.strictMode = strictMode;
    }

    public final boolean getPersistEnabled() {
        return PreferenceStore.persistEnabled;
    }

    public final void setPersistEnabled(boolean persistEnabled) {
        PreferenceStore.persistEnabled = persistEnabled;
    }

    public final boolean getLoggingEnabled() {
        return PreferenceStore.loggingEnabled;
    }

    public final void setLoggingEnabled(boolean loggingEnabled) {
        PreferenceStore.loggingEnabled = loggingEnabled;
    }

    public final boolean getCacheEnabled() {
        return PreferenceStore.cacheEnabled;
    }

    public final void setCacheEnabled(boolean cacheEnabled) {
        PreferenceStore.cacheEnabled = cacheEnabled;
    }

    public final boolean getAutoConnect() {
        return PreferenceStore.autoConnect;
    }

    public final void setAutoConnect(boolean autoConnect) {
        PreferenceStore.autoConnect = autoConnect;
    }

    public final String getLocale() {
        return PreferenceStore.locale;
    }

    public final void setLocale(String locale) {
        PreferenceStore.locale = locale;
    }

    public final String getRegion() {
        return PreferenceStore.region;
    }

    public final void setRegion(String region) {
        PreferenceStore.region = region;
    }

    public final int getMaxRetries() {
        return PreferenceStore.maxRetries;
    }

    public final void setMaxRetries(int maxRetries) {
        PreferenceStore.maxRetries = maxRetries;
    }

    /**
     * SHA-256 of the certificate's encoded form. The digest is 32 bytes, so the result is 64 hex
     * characters.
     */
    private final String certFingerprint(Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(cert.getEncoded());
        byte[] hash = digest.digest();
        return this.toHexString(hash);
    }

    // Hashes the hex-decoded input ten times with MD5 and returns the result as hex.
    public final String hashRepeatedly(String s) {
        // Each round hashes the previous 16-byte digest, so only the first round sees the input,
        // and the result is always 32 hex characters.
        byte[] h = hexToBytes(s);

        for(int i = 0; i <= 9; ++i) {
            h = md5(h);
        }

        return toHexString(h);
    }

    /**
     * Two characters make one byte, high digit first. An odd trailing character is dropped:
     * "1A2B3" has length 5, gets a 2-byte array, and the loop runs for i = 0 and 2, giving {0x1A,
     * 0x2B}.
     */
    public final byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];

        for(int i = 0; i < len - 1; i += 2) {
            // Character.digit accepts upper and lower case, so "ff" and "FF" both give 0xFF, which
            // is -1 as a Java byte.
            data[i / 2] = (byte)((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }

        return data;
    }

    /**
     * Returns the 16-byte digest. The checked exception for a missing algorithm is rethrown
     * unchecked, so callers need no handler.
     */
    public final byte[] md5(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(bytes, 0, bytes.length);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    /**
     * Each byte becomes two characters, so the output is twice the input length, and an empty
     * array gives an empty string.
     */
    public final String toHexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int i = 0;
        for (byte b : bytes) {
            // Masking first turns a negative byte into a value from 0 to 255: -1 becomes 255,
            // which maps to "FF". Without the mask, the sign-extended shift would index outside
            // HEX_DIGITS.
            int unsignedByte = b & 0xFF;
            hexChars[i * 2] = HEX_DIGITS[unsignedByte >>> 4]; // Use unsigned right shift
            hexChars[i * 2 + 1] = HEX_DIGITS[unsignedByte & 0x0F]; // Mask with 0x0F to get the lower nibble
            i++;
        }

        return new String(hexChars);
    }

    /**
     * Must run before any preference access. The Context stays in a static field for the life of
     * the process.
     */
    public final void init(Context context, String prefName) {
        appContext = context;
        File externalFilesDir = appContext.getExternalFilesDir(null);
        // Only the path is built here. No file is created, and the existence check only logs.
        logFile = new File(externalFilesDir, "logFile.txt");
        File file = logFile;
        if (file.exists()) {
            Log.d("tag", "file definitely exists");
        }

        prefsName = prefName;
    }

    /**
     * Writes the encoded bytes of each peer certificate to certFileName with mode 0. That mode
     * replaces the file on every open, so after the loop it holds the last certificate of the
     * chain. getSession starts the handshake if it has not happened yet. An unverified peer writes
     * nothing, and an I/O or encoding failure skips that certificate and goes on to the next.
     */
    public final void saveServerCertificates(SSLSocket s) {
        try {
            SSLSession session = s.getSession();
            Certificate[] certs = session.getPeerCertificates();

            for (Certificate cert : certs) {
                try {
                    Context context = appContext;
                    FileOutputStream out = context.openFileOutput(AppConstants.keys.getCertFileName(), 0);
                    out.write(cert.getEncoded());
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (CertificateEncodingException e) {
                    e.printStackTrace();
                }
            }
        } catch (SSLPeerUnverifiedException e) {
            AppLogger.INSTANCE.info(logTag, "Could not verify peer");
            e.printStackTrace();
        }
    }

    /**
     * Numbers the certificates from 1 in chain order.
     */
    public final void logCertificates(SSLSocket s) {
        try {
            SSLSession session = s.getSession();
            Certificate[] certs = session.getPeerCertificates();
            int count = certs.length;

            for (int i = 0; i < count; ++i) {
                Certificate c = certs[i];
                AppLogger.INSTANCE.info(logTag, "====Certificate:" + (i + 1) + "====");
                AppLogger.INSTANCE.info(logTag, "-Public Key-\n" + c.getPublicKey());
                AppLogger.INSTANCE.info(logTag, "-Certificate Type-\n " + c.getType());
            }
        } catch (SSLPeerUnverifiedException e) {
            AppLogger.INSTANCE.info(logTag, "Could not verify peer");
            e.printStackTrace();
        }
    }

    /**
     * Returns the fingerprint of the first certificate in the chain, which is the peer's own. If
     * that one fails to encode, it tries the next. It returns null for an unverified peer or when
     * no certificate succeeds.
     */
    public final String getCertFingerprint(SSLSocket s) {
        try {
            SSLSession session = s.getSession();
            Certificate[] certs = session.getPeerCertificates();
            int count = certs.length;

            for (int i = 0; i < count; ++i) {
                Certificate c = certs[i];

                try {
                    return certFingerprint(c);
                } catch (CertificateEncodingException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
        } catch (SSLPeerUnverifiedException e) {
            AppLogger.INSTANCE.info(logTag, "Could not verify peer");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Needs a connected socket: getInetAddress returns null otherwise, and the toString call on it
     * would throw.
     */
    public final void logSocketInfo(SSLSocket s) {
        AppLogger.INSTANCE.info(logTag, "Socket class: " + String.valueOf(s.getClass()));
        AppLogger.INSTANCE.info(logTag, "   Remote address = " + s.getInetAddress().toString());
        AppLogger.INSTANCE.info(logTag, "   Remote port = " + s.getPort());
        AppLogger.INSTANCE.info(logTag, "   Local socket address = " + s.getLocalSocketAddress().toString());
        AppLogger.INSTANCE.info(logTag, "   Local address = " + s.getLocalAddress().toString());
        AppLogger.INSTANCE.info(logTag, "   Local port = " + s.getLocalPort());
        AppLogger.INSTANCE.info(logTag, "   Need client authentication = " + s.getNeedClientAuth());
        SSLSession ss = s.getSession();
        AppLogger logger = AppLogger.INSTANCE;
        String tag = logTag;
        logger.info(tag, "   Cipher suite = " + ss.getCipherSuite());
        AppLogger.INSTANCE.info(logTag, "   Protocol = " + ss.getProtocol());
    }

    /**
     * Returns true once the value is handed to apply, which updates memory at once and writes the
     * file in the background. It returns false only when init has not run.
     */
    public final boolean writeInt(String item, int value) {
        if (appContext == null) {
            Log.e(logTag, "NUll context, cannot write the shared preferences");
            return false;
        } else {
            Context context = appContext;
            // Mode 0 keeps the preferences file private to the app.
            prefs = context.getSharedPreferences(prefsName, 0);
            SharedPreferences preferences = prefs;

            Editor editor = preferences.edit();
            editor.putInt(item, value);
            AppLogger.INSTANCE.debug(logTag, "Write Int item = " + item + ", value = " + value);
            editor.apply();
            return true;
        }
    }

    public final boolean writeString(String item, String value) {
        if (appContext == null) {
            AppLogger.INSTANCE.warn(logTag, "NUll context, cannot write the shared preferences");
            return false;
        } else {
            Context context = appContext;
            prefs = context.getSharedPreferences(prefsName, 0);
            SharedPreferences preferences = prefs;

            Editor editor = preferences.edit();
            editor.putString(item, value);
            AppLogger.INSTANCE.debug(logTag, "Write String item = " + item + ", value = " + value);
            editor.apply();
            return true;
        }
    }

    /**
     * 9999 is the fallback both for a missing context and for an absent key. It matches
     * JsonKeys.invalidValue, so a stored 9999 cannot be told apart from "not set".
     */
    public final int readInt(String item) {
        int value = 9999;
        if (appContext == null) {
            Log.e(logTag, "NUll context, cannot read the shared preferences");
            return 9999;
        } else {
            Context context = appContext;
            prefs = context.getSharedPreferences(prefsName, 0);
            if (prefs != null) {
                SharedPreferences preferences = prefs;

                // The contains check guards the read, so a missing key keeps the starting 9999
                // instead of depending on getInt's default.
                if (preferences.contains(item)) {
                    SharedPreferences current = prefs;

                    value = current.getInt(item, 9999);
                    AppLogger.INSTANCE.debug(logTag, "Read Int item = " + item + ", value = " + value);
                }
            }

            return value;
        }
    }

    /**
     * Returns "" when init has not run, when the key is absent, or when "" is stored. Callers
     * cannot tell these three cases apart.
     */
    public final String readString(String item) {
        String value = "";
        if (appContext == null) {
            AppLogger.INSTANCE.warn(logTag, "NUll context, cannot read the shared preferences");
            return "";
        } else {
            Context context = appContext;
            prefs = context.getSharedPreferences(prefsName, 0);
            if (prefs != null) {
                SharedPreferences preferences = prefs;

                if (preferences.contains(item)) {
                    SharedPreferences current = prefs;

                    value = current.getString(item, "");
                    AppLogger.INSTANCE.debug(logTag, "Read String item = " + item + ", value = " + value);
                }
            }

            return value;
        }
    }

    /**
     * Removing a key that is not there has no effect, and apply writes the change in the
     * background.
     */
    public final void remove(String item) {
        AppLogger.INSTANCE.debug(logTag, "DeleteSharedPreference called for " + item);
        if (appContext == null) {
            AppLogger.INSTANCE.warn(logTag, "NUll context, cannot delete the shared preferences");
            return;
        }

        Context context = appContext;
        prefs = context.getSharedPreferences(prefsName, 0);
        SharedPreferences preferences = prefs;

        Editor editor = preferences.edit();
        editor.remove(item);
        editor.apply();
    }

    /**
     * Forgets the registration: the device name, the QR code key and the last seat and feature
     * preferences are removed, and the in-memory token becomes empty. The stored certificate,
     * certNum, deviceId and hostAddress stay; clearCertificate removes the certificate file
     * separately.
     */
    public final void clearSession() {
        this.remove(AppConstants.keys.getDeviceNameKey());
        this.remove(AppConstants.keys.getQrCodePasswordKey());
        this.remove(AppConstants.keys.getLastUsedSeatKey());
        this.remove(AppConstants.keys.getLastUsedFeatureKey());
        sessionToken = "";
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final void setDeviceId(String deviceId) {
        PreferenceStore.deviceId = deviceId;
    }

    /**
     * The session's id, sent as the header of every command: the token the phone registered with.
     */
    public final String sessionId() {
        return sessionToken;
    }

    /**
     * The vehicle's address: the DHCP server of the Wi-Fi network the phone last reached it on.
     */
    public final String getHostAddress() {
        return hostAddress;
    }

    public final void setHostAddress(String hostAddress) {
        PreferenceStore.hostAddress = hostAddress;
    }

    /**
     * The certificate fingerprint read from the vehicle's QR code, pinned during registration.
     */
    public final String getCertNum() {
        return certNum;
    }

    public final void setCertNum(String certNum) {
        PreferenceStore.certNum = certNum;
    }

    /**
     * Removes the certificate that saveServerCertificates stored, so the next session cannot
     * trust it.
     */
    public final void clearCertificate() {
        // Without init there is no Context, so nothing is deleted. The boolean that deleteFile
        // returns is ignored.
        if (appContext != null) {
            appContext.deleteFile(AppConstants.keys.getCertFileName());
        }
    }

    public final boolean isDemoMode() {
        return demoMode;
    }

    public final void setDemoMode(boolean demoMode) {
        PreferenceStore.demoMode = demoMode;
    }

    /**
     * True from the start of a registration or session connection until the vehicle answers it
     * or it fails.
     */
    public final boolean isConnecting() {
        return connecting;
    }

    public final void setConnecting(boolean connecting) {
        PreferenceStore.connecting = connecting;
    }

    /**
     * True while a device name change waits for the vehicle's reply.
     */
    public final boolean isWaiting() {
        return waiting;
    }

    public final void setWaiting(boolean waiting) {
        PreferenceStore.waiting = waiting;
    }

    public final boolean isNetworkAlertShown() {
        return networkAlertShown;
    }

    public final void setNetworkAlertShown(boolean networkAlertShown) {
        PreferenceStore.networkAlertShown = networkAlertShown;
    }

    /**
     * The side menu entry of the current main screen: 0 seats, 1 climate.
     */
    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final void setSelectedIndex(int selectedIndex) {
        PreferenceStore.selectedIndex = selectedIndex;
    }

    private PreferenceStore() {
    }

    static {
        // Runs once when the class loads. instance is made before the defaults below are set, but
        // its constructor reads none of them. persistEnabled starts true, the other flags start
        // false, and locale and region start empty.
        logTag = "[Common]";
        instance = new PreferenceStore();
        prefsName = "JLRBYODClientPrefs";
        locale = "";
        region = "";
        persistEnabled = true;
        HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    }

    // Logging sink; messages are discarded.
    public static final class AppLogger {
        public static final AppLogger INSTANCE;

        public final void info(String tag, String message) {
        }

        public final void debug(String tag, String message) {
        }

        public final void warn(String tag, String message) {
        }

        public final void log(String tag, String message) {
        }

        public final void error(String tag, String message) {
        }

        private AppLogger() {
        }

        static {
            AppLogger logger = new AppLogger();
            INSTANCE = logger;
        }
    }
}
