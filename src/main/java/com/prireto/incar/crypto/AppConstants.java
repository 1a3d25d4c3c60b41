package com.prireto.incar.crypto;

/**
 * Constants shared through the `keys` field. Interface fields are implicitly public static final.
 */
public interface AppConstants {

    /**
     * Singleton holder for protocol keys, preference keys, codes and timings. The fields are
     * non-final but have no setters, so they hold their initial values.
     */
    final class CommandKeys {
        static final CommandKeys INSTANCE;

        /**
         * String keys returned verbatim by the getters. Changing one changes every key built from
         * it.
         */
        private static java.lang.String headerCommandKey = "header";
        private static java.lang.String commandIdKey = "cmd_id";
        private static java.lang.String positionKey = "position";
        private static java.lang.String commandTypeKey = "cmd_type";
        private static java.lang.String dataTypeKey = "data_type";
        private static java.lang.String dataKey = "data";

        private static final int POSITION_BOTH = 0;
        private static int positionLeft = 1;
        private static int positionRight = 2;
        private static final int COMMAND_TYPE_READ = 0;
        private static final int COMMAND_TYPE_WRITE = 1;
        private static final int COMMAND_TYPE_NOTIFY = 2;
        private static final int DATA_TYPE_NONE = 0;
        private static int dataTypeInteger = 1;
        private static int dataTypeString = 2;
        private static int responseSuccess = 1;
        private static final int RESPONSE_FAILURE = 0;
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
        private static final int AIRFLOW_AUTO = 0;
        private static int airflowFoot = 1;
        private static int airflowFace = 2;
        private static int airflowFootFace = 3;

        /**
         * Field initializers run in textual order before the static block creates INSTANCE.
         */
        private static int connectionTimeout = 50000;
        private static int sessionTimeoutMs = 120000;
        private static int maxConnectionAttempts = 120;
        private static int animationDuration = 200;
        private static int fadeDuration = 200;
        /**
         * The command and notification ports are distinct adjacent values. Both ends must agree on
         * each one.
         */
        private static int commandPort = 50020;
        private static int notificationPort = 50021;

        /**
         * These are SharedPreferences keys, and clearSession removes the device-name and
         * QR-code-password ones. Renaming a key leaves values stored under the old name
         * unreachable.
         */
        private static java.lang.String qrCodePasswordKey = "QRCODE_PASSWORD";
        private static java.lang.String deviceNameKey = "DEVICE_NAME";
        private static java.lang.String onboardingHelp = "ONBOARDING_HELP";
        private static java.lang.String usageStatisticsOption = "USAGE_STATISTICS";
        private static java.lang.String textHelpMassage = "HELP_MASSAGE";
        private static java.lang.String textHelpTemperature = "HELP_TEMPERATURE";
        private static java.lang.String textHelpClimate = "HELP_CLIMATE";

        private static int reconnectDelayMs = 2000;
        private static int scanDuration = 1500;
        private static int touchDebounceDelay = 200;
        private static int longPressDelay = 500;
        private static int dialogAutoHideDelay = 30000;
        private static int dialogShowDelay = 200;

        /**
         * Request codes 1001–1006 are kept distinct so each activity or permission result can be
         * matched to its request. Android limits these codes to the lower 16 bits.
         */
        private static int bluetoothRequestCode = 1001;
        private static int locationRequestCode = 1002;
        private static int qrScanRequestCode = 1003;
        private static int cameraRequestCode = 1004;
        private static int onboardingRequestCode = 1005;
        private static final int SETTINGS_REQUEST_CODE = 1006;

        /**
         * Must stay equal to the literal 9999 that PreferenceStore.readInt returns for a missing
         * value, because that method does not read this field.
         */
        private static int invalidValue = 9999;
        private static int bufferSize = 1024;

        /**
         * Also removed by clearSession, together with lastUsedSeatKey.
         */
        private static java.lang.String lastUsedFeatureKey = "LAST_FEATURE_USED";
        private static java.lang.String lastUsedSeatKey = "LAST_SEAT_USED";
        private static int featureTemperature = 1;
        private static int featureMassage = 2;
        private static int featureClimate = 3;

        private static final java.lang.String FONT_FILE_NAME = "Roboto-Regular.ttf";
        /**
         * Name of the private file that saveServerCertificates overwrites.
         */
        private static java.lang.String certFileName = "cert.pem";
        private static final int VALUE_ZERO = 0;
        private static int valueOne = 1;

        static {
            INSTANCE = new CommandKeys();
        }

        private CommandKeys() {
        }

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

    enum SeatSide2 {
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
     * The declaration order gives ordinals 0–3 that match AIRFLOW_AUTO, airflowFoot, airflowFace
     * and airflowFootFace. Reordering breaks any mapping that relies on this.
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
     * Ordinals LEFT=0 and RIGHT=1 line up with SEAT_LEFT and seatRight.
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
     * The shared CommandKeys singleton, reached as AppConstants.keys.
     */
    CommandKeys keys = CommandKeys.INSTANCE;
}
