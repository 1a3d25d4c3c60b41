package com.prireto.incar.crypto

/**
 * Message ids of the vehicle protocol, shared by every screen and by the vehicle. A command is
 * confirmed by a notification under its own id, so one value may carry the name it is sent under
 * and the name it is answered under. Int commands lie in 1000..1050, double commands in
 * 1000..1032, as CommandSender checks.
 */
object ClimateConstants {

    /** Seat commands under the names the seat touch areas send them by. */
    fun seatZoneMessageId() = MessageIds.temperatureMode()
    fun armRestMessageId() = MessageIds.temperatureArmRest()
    fun calfRestMessageId() = MessageIds.temperatureCalfRest()
    fun footRestMessageId() = MessageIds.temperaturePocketMap()

    object MessageIds {
        // Registration connection
        fun registration() = 1
        fun updateUser() = 2
        fun userIdUpdate() = 3

        // Session on the command connection. The query that opens a session is answered under
        // its own id, and so is the keep-alive query.
        fun openSession() = 10
        fun seatQueryId() = openSession()
        const val COMMAND_RESPONSE = 11
        fun keepAliveQuery() = COMMAND_RESPONSE
        fun sessionError() = 12
        fun sessionStatus() = 13
        fun ignitionState() = 14

        // Notifications carrying a string: the feature configuration, an authentication error,
        // and the status of one seat and climate zone.
        const val VEHICLE_CONFIG = 20
        const val AUTH_ERROR = 21
        const val VEHICLE_STATUS = 22

        // Queries: position 0 asks for VEHICLE_CONFIG, positions 1 and 2 for VEHICLE_STATUS of
        // that side. The exit query tells the vehicle the screen is left.
        fun climateStateQuery() = 30
        fun seatStateQuery() = 31
        fun exitSeats() = 32

        // String command: a new friendly name for this phone
        const val deviceNameMessageId = 40

        // Seat commands and their notifications
        fun massagePower() = 1001
        fun massageProgram() = 1002
        fun massageZone() = 1003
        fun massageIntensity() = 1004
        fun temperaturePower() = 1005
        fun temperatureIntensity() = 1006
        fun temperatureMode() = 1007
        fun temperatureArmRest() = 1008
        fun temperatureCalfRest() = 1009
        fun temperaturePocketMap() = 1010
        fun seatConfiguration() = 1011
        const val centreStatus = 1037

        // Climate commands and their notifications
        const val POWER_STATUS = 1020
        const val BLOWER_SPEED = 1021
        const val TEMPERATURE = 1022
        const val AUTO_MODE = 1023
        const val AIR_DISTRIBUTION = 1024
        fun powerCommand() = POWER_STATUS
        fun fanSpeedCommand() = BLOWER_SPEED
        fun temperatureCommand() = TEMPERATURE
        fun temperatureChanged() = TEMPERATURE
        fun ventOn() = AIR_DISTRIBUTION
        fun ventOff() = 1025
        const val FRONT_STATUS = 1026
        const val LOCK_STATUS = 1027
        const val TEMPERATURE_UNITS = 1028

        /**
         * Climate temperatures by index: 16 to 28 °C in half degrees, 60 to 84 °F in degrees.
         * The screen shows LO at the first index and HI at the last.
         */
        val celsiusTemperatures = DoubleArray(25) { 16.0 + it * 0.5 }
        val fahrenheitTemperatures = DoubleArray(25) { 60.0 + it }
        val minTemperatureIndex = 0
        val maxTemperatureIndex = 24
    }
}
