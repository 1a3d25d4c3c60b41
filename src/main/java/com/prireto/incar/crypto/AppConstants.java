/*
 * Gathers the values the app shares: the JSON keys and numeric codes of its messages with the
 * vehicle, ports, timeouts and delays in milliseconds, request codes, preference keys, and enums
 * for screens, events and vehicle states. The values sit in private static fields of the nested
 * JsonKeys class. Callers read them through instance getters on the singleton reached as keys, or
 * through static accessors, several of which return one value under different names. When
 * AppConstants is first used, its interface constants call those accessors, and that first
 * initializes JsonKeys, so every value is already set when the constants copy it.
 */
package com.prireto.incar.crypto;

public interface AppConstants {

    /**
     * Holder whose private constructor allows only the INSTANCE made in the static block. Every
     * getter reads a static field, so the instance carries no state of its own and exists only so
     * that keys has something to call.
     */
    final class JsonKeys {
        static final JsonKeys INSTANCE;

        /**
         * Names of the JSON fields of a message. The static accessors below return them under
         * other names: headerCommandKey through sessionKey and dataTypeKey through typeKey.
         */
        private static java.lang.String headerCommandKey = "header";
        private static java.lang.String commandIdKey = "cmd_id";
        private static java.lang.String positionKey = "position";
        private static java.lang.String commandTypeKey = "cmd_type";
        private static java.lang.String dataTypeKey = "data_type";
        private static java.lang.String dataKey = "data";

        /**
         * Zone values: 0 addresses both sides, 1 the left and 2 the right. The seat values further
         * down count 0 for left and 1 for right, so a seat value is not a zone value and needs
         * mapping before it is sent as a position.
         */
        private static final int POSITION_BOTH = 0;
        private static int positionLeft = 1;
        private static int positionRight = 2;
        /**
         * Command kinds and payload kinds. A query carries DATA_TYPE_NONE (0), which is what
         * queryType returns.
         */
        private static final int COMMAND_TYPE_READ = 0;
        private static final int COMMAND_TYPE_WRITE = 1;
        private static final int COMMAND_TYPE_NOTIFY = 2;
        private static final int DATA_TYPE_NONE = 0;
        private static int dataTypeInteger = 1;
        private static int dataTypeString = 2;
        /**
         * Result codes are 1 for success and 0 for failure. registrationSuccess, updateUserSuccess
         * and sessionOpened all return the same 1.
         */
        private static int responseSuccess = 1;
        private static final int RESPONSE_FAILURE = 0;
        /**
         * switchOn returns 1 and switchOff returns 0.
         */
        private static final int SWITCH_OFF = 0;
        private static final int SWITCH_ON = 1;
        private static final int SWITCH_TOGGLE = 2;
        private static final int LEVEL_OFF = 0;
        private static int levelLow = 1;
        private static int levelHigh = 2;
        private static final int SEAT_LEFT = 0;
        private static int seatRight = 1;
        private static final int MASSAGE_OFF = 0;
        private static int massageLow = 1;
        private static int massageHigh = 2;
        /**
         * Airflow values 0 to 3. footVent returns 1 and faceVent returns 2.
         */
        private static final int AIRFLOW_AUTO = 0;
        private static int airflowFoot = 1;
        private static int airflowFace = 2;
        private static int airflowFootFace = 3;

        /**
         * Timing in milliseconds and the two ports. connectionTimeout (50000) backs both
         * connectTimeout and responseTimeout. commandPort (50020) backs serverPort and
         * getServerPort, while notificationPort (50021) is reached only through its instance
         * getter.
         */
        private static int connectionTimeout = 50000;
        private static int sessionTimeoutMs = 120000;
        private static int maxConnectionAttempts = 120;
        private static int animationDuration = 200;
        private static int fadeDuration = 200;
        private static int commandPort = 50020;
        private static int notificationPort = 50021;

        /**
         * Keys of stored preferences rather than message fields. encryptedTokenKey returns the QR
         * code password key, and the three help keys are returned by massageHelpShown,
         * temperatureHelpShown and climateFirstStartKey.
         */
        private static java.lang.String qrCodePasswordKey = "QRCODE_PASSWORD";
        private static java.lang.String deviceNameKey = "DEVICE_NAME";
        private static java.lang.String onboardingHelp = "ONBOARDING_HELP";
        private static java.lang.String usageStatisticsOption = "USAGE_STATISTICS";
        private static java.lang.String textHelpMassage = "HELP_MASSAGE";
        private static java.lang.String textHelpTemperature = "HELP_TEMPERATURE";
        private static java.lang.String textHelpClimate = "HELP_CLIMATE";

        /**
         * Delays in milliseconds. Of these, only dialogAutoHideDelay (30000) has a static
         * accessor, dialogDuration; the others are read through instance getters.
         */
        private static int reconnectDelayMs = 2000;
        private static int scanDuration = 1500;
        private static int touchDebounceDelay = 200;
        private static int longPressDelay = 500;
        private static int dialogAutoHideDelay = 30000;
        private static int dialogShowDelay = 200;

        /**
         * Request codes run from 1001 to 1007 and are all distinct, so a result handler can tell
         * them apart. SETTINGS_REQUEST_CODE (1006) is returned by wifiSettingsRequestCode, and
         * rescanRequestCode (1007) is declared further down.
         */
        private static int bluetoothRequestCode = 1001;
        private static int locationRequestCode = 1002;
        private static int qrScanRequestCode = 1003;
        private static int cameraRequestCode = 1004;
        private static int onboardingRequestCode = 1005;
        private static final int SETTINGS_REQUEST_CODE = 1006;

        /**
         * modeDefault returns this 9999. PreferenceStore.readInt gives the same number for a
         * missing key, so comparing a read value with modeDefault shows whether it was ever
         * stored.
         */
        private static int invalidValue = 9999;
        private static int bufferSize = 1024;

        /**
         * Preference keys for the last feature and the last seat, returned by lastUsedFeatureKey
         * and seatSideKey. The feature values are 1 for temperature, 2 for massage and 3 for
         * climate.
         */
        private static java.lang.String lastUsedFeatureKey = "LAST_FEATURE_USED";
        private static java.lang.String lastUsedSeatKey = "LAST_SEAT_USED";
        private static int featureTemperature = 1;
        private static int featureMassage = 2;
        private static int featureClimate = 3;

        private static final java.lang.String FONT_FILE_NAME = "Roboto-Regular.ttf";
        /**
         * certFileName names the app-private file that PreferenceStore.saveServerCertificates
         * writes and clearCertificate deletes.
         */
        private static java.lang.String certFileName = "cert.pem";
        private static final int VALUE_ZERO = 0;
        private static int valueOne = 1;

        /**
         * Keys and values of the protocol that have no field above. A message carries its source,
         * and a registration message its device id, time and status.
         */
        private static java.lang.String sourceKey = "source";
        private static java.lang.String sourceValue = "phone";
        private static java.lang.String deviceIdKey = "device_id";
        private static java.lang.String timestampKey = "timestamp";
        private static java.lang.String statusKey = "status";
        private static java.lang.String registrationSession = "registration";
        /**
         * Results other than responseSuccess: a registration of a token already known, a QR code
         * the vehicle does not accept, and a session refused for too many phones or an error.
         */
        private static int registrationExistingUser = 2;
        private static int registrationInvalidQr = 3;
        private static int sessionMaxReached = 2;
        private static int sessionOpenError = 3;
        /**
         * Data of a session error message, and of a session status message that reports the
         * vehicle closed the session.
         */
        private static int connectionLostError = 1;
        private static int sessionTimeoutError = 2;
        private static int sessionClosedError = 3;
        private static int sessionRejectedError = 4;
        private static int disconnected = 0;
        private static int rescanRequestCode = 1007;
        /**
         * The keep-alive query goes out at this interval. A session that has heard nothing from
         * the vehicle for the timeout is lost.
         */
        private static int keepAliveIntervalMs = 2000;
        private static int keepAliveTimeoutMs = 6000;
        /**
         * How long a command may wait for its notification before it is rolled back, and how long
         * a reconnect may take before it is given up; also how long a banner stays.
         */
        private static int responseDelay = 3000;
        /** How long the disconnect waits for the exit query to go out. */
        private static int exitDisconnectDelay = 200;
        /**
         * Swipe thresholds, read through the EDGE_MARGIN, SWIPE_MIN_DISTANCE and
         * SWIPE_MIN_VELOCITY interface constants.
         */
        private static int swipeEdgeMargin = 50;
        private static int swipeMinDistance = 120;
        private static int swipeMinVelocity = 200;

        /**
         * Public copies made once, when JsonKeys initializes. They must read fields declared above
         * them, because Java rejects a forward reference by simple name in a static initializer.
         */
        public static final java.lang.String JSON_KEY_MESSAGE_ID = commandIdKey;
        public static final java.lang.String JSON_KEY_HEADER = headerCommandKey;
        public static final java.lang.String JSON_KEY_ZONE = positionKey;
        public static final java.lang.String JSON_KEY_DATA = dataKey;
        public static final int ZONE_LEFT = positionLeft;
        public static final int ZONE_RIGHT = positionRight;

        static {
            INSTANCE = new JsonKeys();
        }

        private JsonKeys() {
        }

        /**
         * Instance getters, called as AppConstants.keys.getX(). Each one returns a static field,
         * so any instance would give the same result.
         */
        public final java.lang.String getHeaderCommandKey() {
            return headerCommandKey;
        }

        public final java.lang.String getCommandIdKey() {
            return commandIdKey;
        }

        public final java.lang.String getPositionKey() {
            return positionKey;
        }

        public final java.lang.String getCommandTypeKey() {
            return commandTypeKey;
        }

        public final java.lang.String getDataTypeKey() {
            return dataTypeKey;
        }

        public final java.lang.String getDataKey() {
            return dataKey;
        }

        public final int getPositionBoth() {
            return POSITION_BOTH;
        }

        public final int getPositionLeft() {
            return positionLeft;
        }

        public final int getPositionRight() {
            return positionRight;
        }

        public final int getCommandTypeRead() {
            return COMMAND_TYPE_READ;
        }

        public final int getDataTypeNone() {
            return DATA_TYPE_NONE;
        }

        public final int getDataTypeInteger() {
            return dataTypeInteger;
        }

        public final int getDataTypeString() {
            return dataTypeString;
        }

        public final int getResponseSuccess() {
            return responseSuccess;
        }

        public final int getResponseFailure() {
            return RESPONSE_FAILURE;
        }

        public final int getSwitchOff() {
            return SWITCH_OFF;
        }

        public final int getLevelOff() {
            return LEVEL_OFF;
        }

        public final int getLevelLow() {
            return levelLow;
        }

        public final int getLevelHigh() {
            return levelHigh;
        }

        public final int getSeatLeft() {
            return SEAT_LEFT;
        }

        public final int getSeatRight() {
            return seatRight;
        }

        public final int getMassageOff() {
            return MASSAGE_OFF;
        }

        public final int getMassageLow() {
            return massageLow;
        }

        public final int getMassageHigh() {
            return massageHigh;
        }

        public final int getAirflowAuto() {
            return AIRFLOW_AUTO;
        }

        public final int getAirflowFoot() {
            return airflowFoot;
        }

        public final int getAirflowFace() {
            return airflowFace;
        }

        public final int getAirflowFootFace() {
            return airflowFootFace;
        }

        public final int getConnectionTimeout() {
            return connectionTimeout;
        }

        public final int getSessionTimeoutMs() {
            return sessionTimeoutMs;
        }

        public final int getMaxConnectionAttempts() {
            return maxConnectionAttempts;
        }

        public final int getAnimationDuration() {
            return animationDuration;
        }

        public final int getFadeDuration() {
            return fadeDuration;
        }

        public final int getCommandPort() {
            return commandPort;
        }

        public final int getNotificationPort() {
            return notificationPort;
        }

        public final java.lang.String getQrCodePasswordKey() {
            return qrCodePasswordKey;
        }

        public final java.lang.String getDeviceNameKey() {
            return deviceNameKey;
        }

        public final java.lang.String getOnboardingHelp() {
            return onboardingHelp;
        }

        public final java.lang.String getUsageStatisticsOption() {
            return usageStatisticsOption;
        }

        public final java.lang.String getTextHelpMassage() {
            return textHelpMassage;
        }

        public final java.lang.String getTextHelpTemperature() {
            return textHelpTemperature;
        }

        public final java.lang.String getTextHelpClimate() {
            return textHelpClimate;
        }

        public final int getReconnectDelayMs() {
            return reconnectDelayMs;
        }

        public final int getScanDuration() {
            return scanDuration;
        }

        public final int getTouchDebounceDelay() {
            return touchDebounceDelay;
        }

        public final int getLongPressDelay() {
            return longPressDelay;
        }

        public final int getDialogAutoHideDelay() {
            return dialogAutoHideDelay;
        }

        public final int getDialogShowDelay() {
            return dialogShowDelay;
        }

        public final int getBluetoothRequestCode() {
            return bluetoothRequestCode;
        }

        public final int getLocationRequestCode() {
            return locationRequestCode;
        }

        public final int getQrScanRequestCode() {
            return qrScanRequestCode;
        }

        public final int getCameraRequestCode() {
            return cameraRequestCode;
        }

        public final int getOnboardingRequestCode() {
            return onboardingRequestCode;
        }

        public final int getInvalidValue() {
            return invalidValue;
        }

        public final int getBufferSize() {
            return bufferSize;
        }

        public final java.lang.String getLastUsedFeatureKey() {
            return lastUsedFeatureKey;
        }

        public final java.lang.String getLastUsedSeatKey() {
            return lastUsedSeatKey;
        }

        public final int getFeatureTemperature() {
            return featureTemperature;
        }

        public final int getFeatureMassage() {
            return featureMassage;
        }

        public final int getFeatureClimate() {
            return featureClimate;
        }

        public final java.lang.String getCertFileName() {
            return certFileName;
        }

        public final int getValueZero() {
            return VALUE_ZERO;
        }

        public final int getValueOne() {
            return valueOne;
        }

        /*
         * Static accessors for the screens and the connection. One value that means different
         * things in different messages has an accessor for each meaning, such as the success
         * result of a registration, a user update and a session.
         */

        public static java.lang.String commandIdKey() {
            return commandIdKey;
        }

        /**
         * Returns the "header" key, the same string as JSON_KEY_HEADER.
         */
        public static java.lang.String sessionKey() {
            return headerCommandKey;
        }

        public static java.lang.String positionKey() {
            return positionKey;
        }

        public static java.lang.String dataKey() {
            return dataKey;
        }

        public static java.lang.String typeKey() {
            return dataTypeKey;
        }

        public static java.lang.String sourceKey() {
            return sourceKey;
        }

        public static java.lang.String sourceValue() {
            return sourceValue;
        }

        public static java.lang.String deviceIdKey() {
            return deviceIdKey;
        }

        public static java.lang.String timestampKey() {
            return timestampKey;
        }

        public static java.lang.String statusKey() {
            return statusKey;
        }

        public static java.lang.String session() {
            return registrationSession;
        }

        /**
         * Not a constant: each call returns the current wall clock in milliseconds since the
         * epoch.
         */
        public static long timestamp() {
            return System.currentTimeMillis();
        }

        /**
         * A query is marked by data type 0, the DATA_TYPE_NONE value.
         */
        public static int queryType() {
            return DATA_TYPE_NONE;
        }

        public static int intType() {
            return dataTypeInteger;
        }

        public static int stringType() {
            return dataTypeString;
        }

        public static int registrationSuccess() {
            return responseSuccess;
        }

        public static int updateUserSuccess() {
            return responseSuccess;
        }

        public static int sessionOpened() {
            return responseSuccess;
        }

        /**
         * Code 2 means an already registered token here but a refused session in
         * sessionMaxReached. Only the kind of message decides which meaning applies.
         */
        public static int registrationExistingUser() {
            return registrationExistingUser;
        }

        public static int registrationInvalidQr() {
            return registrationInvalidQr;
        }

        /**
         * Reuses code 3 of registrationInvalidQr, which is also the value sessionOpenError
         * returns.
         */
        public static int updateUserInvalid() {
            return registrationInvalidQr;
        }

        public static int sessionMaxReached() {
            return sessionMaxReached;
        }

        public static int sessionOpenError() {
            return sessionOpenError;
        }

        public static int connectionLostError() {
            return connectionLostError;
        }

        public static int sessionTimeoutError() {
            return sessionTimeoutError;
        }

        public static int sessionClosedError() {
            return sessionClosedError;
        }

        public static int sessionRejectedError() {
            return sessionRejectedError;
        }

        /**
         * Returns 0, the same number as RESPONSE_FAILURE, SWITCH_OFF and POSITION_BOTH.
         */
        public static int disconnected() {
            return disconnected;
        }

        public static int positionLeft() {
            return positionLeft;
        }

        public static int positionRight() {
            return positionRight;
        }

        public static int positionBoth() {
            return POSITION_BOTH;
        }

        public static int switchOn() {
            return SWITCH_ON;
        }

        public static int switchOff() {
            return SWITCH_OFF;
        }

        public static int faceVent() {
            return airflowFace;
        }

        public static int footVent() {
            return airflowFoot;
        }

        public static java.lang.String onboardingHelpKey() {
            return onboardingHelp;
        }

        /**
         * Same key string as getQrCodePasswordKey. PreferenceStore.clearSession removes the
         * preference stored under it.
         */
        public static java.lang.String encryptedTokenKey() {
            return qrCodePasswordKey;
        }

        public static java.lang.String deviceNameKey() {
            return deviceNameKey;
        }

        public static java.lang.String lastUsedFeatureKey() {
            return lastUsedFeatureKey;
        }

        /**
         * Same key as lastUsedSeatKey, which clearSession also removes.
         */
        public static java.lang.String seatSideKey() {
            return lastUsedSeatKey;
        }

        public static java.lang.String usageStatusKey() {
            return usageStatisticsOption;
        }

        public static java.lang.String temperatureHelpShown() {
            return textHelpTemperature;
        }

        public static java.lang.String massageHelpShown() {
            return textHelpMassage;
        }

        /**
         * Returns the HELP_CLIMATE key, the same one getTextHelpClimate returns.
         */
        public static java.lang.String climateFirstStartKey() {
            return textHelpClimate;
        }

        public static int featureClimate() {
            return featureClimate;
        }

        public static int featureTemperature() {
            return featureTemperature;
        }

        public static int featureMassage() {
            return featureMassage;
        }

        public static int modeDefault() {
            return invalidValue;
        }

        public static int onboardingRequestCode() {
            return onboardingRequestCode;
        }

        public static int qrScanRequestCode() {
            return qrScanRequestCode;
        }

        public static int wifiSettingsRequestCode() {
            return SETTINGS_REQUEST_CODE;
        }

        public static int rescanRequestCode() {
            return rescanRequestCode;
        }

        public static int bufferSize() {
            return bufferSize;
        }

        public static java.lang.String certFileName() {
            return certFileName;
        }

        /**
         * serverPort and getServerPort both give the command port, 50020.
         */
        public static int serverPort() {
            return commandPort;
        }

        public static int getServerPort() {
            return commandPort;
        }

        /**
         * The int field is widened to long; the value is still 200.
         */
        public static long animationDuration() {
            return animationDuration;
        }

        public static long dialogDuration() {
            return dialogAutoHideDelay;
        }

        /**
         * responseTimeout and connectTimeout return the same 50000, the first as a long and the
         * second as an int.
         */
        public static long responseTimeout() {
            return connectionTimeout;
        }

        public static int connectTimeout() {
            return connectionTimeout;
        }

        /**
         * With an interval of 2000 and a timeout of 6000, three intervals pass before a silent
         * session counts as lost.
         */
        public static long keepAliveIntervalMs() {
            return keepAliveIntervalMs;
        }

        public static long keepAliveTimeoutMs() {
            return keepAliveTimeoutMs;
        }

        public static long responseDelay() {
            return responseDelay;
        }

        public static long exitDisconnectDelay() {
            return exitDisconnectDelay;
        }

        /**
         * HttpURLConnection.HTTP_OK is 200; the HTTP_OK interface constant copies it.
         */
        public static int responseOk() {
            return java.net.HttpURLConnection.HTTP_OK;
        }

        public static int swipeEdgeMargin() {
            return swipeEdgeMargin;
        }

        public static int swipeMinDistance() {
            return swipeMinDistance;
        }

        public static int swipeMinVelocity() {
            return swipeMinVelocity;
        }
    }

    enum ScreenId {
        AUTHENTICATION_SCREEN,
        CLIMATE_SCREEN,
        CLIMATE_SCREEN_DEMO,
        TEMPERATURE_SCREEN,
        TEMPERATURE_SCREEN_DEMO,
        MASSAGE_SCREEN,
        MASSAGE_SCREEN_DEMO,
        OPEN_SOURCE_SOFTWARE_SCREEN,
        LEGAL_SCREEN,
        DATA_PRIVACY_SCREEN,
        HELP_SCREEN,
        DEVICENAME_SCREEN
    }

    enum EventType {
        DEMO_MODE_ENTRY,
        AUTHENTICATION_SUCCESSFUL,
        AUTHENTICATION_FAILURE,
        COMMAND_SUCCESSFUL,
        SESSION_SUCCESSFUL,
        COMMAND_FAILURE,
        SESSION_FAILURE,
        DEVICE_NAME_CHANGE
    }

    enum SteeringSide {
        Left,
        Right,
        Invalid
    }

    enum IgnitionState {
        KeyOut,
        KeyRecentlyOut,
        KeyApproved_0,
        PostAccessory_0,
        Accessory_1,
        PostIgnition_1,
        IgnitionOn_2,
        Running_2,
        Notused,
        Crank_3,
        Invalid
    }

    enum TemperatureUnit {
        CENTIGRADE,
        FARENHEIGHT
    }

    enum ConfigVariant {
        Config432,
        Config331,
        Config211
    }

    enum HvacControlMode {
        NOTSUPPORTED,
        SHARED,
        INDEPENDENT
    }

    /**
     * The ordinals 0 to 3 line up with the airflow values from AIRFLOW_AUTO to airflowFootFace.
     */
    enum AirflowMode {
        AUTO,
        FOOT,
        FACE,
        FOOTFACE
    }

    enum SeatHeatZone {
        BACKBOTTOM,
        BACK,
        BOTTOM,
        NONE
    }

    enum OnOff {
        DISABLED,
        OFF,
        ON
    }

    enum SeatChangeEvent {
        TEMPERATURE,
        MASSAGE,
        CLIMATE
    }

    enum CentreStatus {
        DEPLOYED,
        STOWED
    }

    /**
     * The ordinals, LEFT 0 and RIGHT 1, line up with SEAT_LEFT and seatRight, not with the zone
     * values 1 and 2.
     */
    enum SeatSide {
        LEFT,
        RIGHT
    }

    enum ActiveSeatMode {
        CLIMATIC,
        HEATING_ONLY,
        NONE
    }

    /**
     * The shared JsonKeys singleton, reached as AppConstants.keys.
     */
    JsonKeys keys = JsonKeys.INSTANCE;

    /**
     * The same keys and values under the names the climate and device name screens use.
     */
    int CONNECT_TIMEOUT = JsonKeys.connectTimeout();
    /**
     * Interface fields are implicitly public static final. These call accessors, so they are not
     * compile-time constants: they are set when AppConstants initializes, which initializes
     * JsonKeys first.
     */
    int HTTP_OK = JsonKeys.responseOk();
    int EDGE_MARGIN = JsonKeys.swipeEdgeMargin();
    int SWIPE_MIN_DISTANCE = JsonKeys.swipeMinDistance();
    int SWIPE_MIN_VELOCITY = JsonKeys.swipeMinVelocity();
    /**
     * All three constants hold responseDelay, which is 3000 ms.
     */
    long RESPONSE_DELAY = JsonKeys.responseDelay();
    long MESSAGE_DURATION = JsonKeys.responseDelay();
    long delayMillis = JsonKeys.responseDelay();
    /**
     * The zones are 1 and 2. KEY_ZONE, however, is the stored last-seat preference key, not the
     * JSON zone key "position".
     */
    int LEFT_ZONE = JsonKeys.positionLeft();
    int RIGHT_ZONE = JsonKeys.positionRight();
    java.lang.String KEY_ZONE = JsonKeys.seatSideKey();
    /**
     * keys is declared above these two constants, so it is already set when they read through it.
     */
    java.lang.String deviceNameKey = keys.getDeviceNameKey();
    /**
     * resultKey is the "data" key, and successCode is the success result, 1.
     */
    java.lang.String resultKey = JsonKeys.dataKey();
    int successCode = keys.getResponseSuccess();
}
