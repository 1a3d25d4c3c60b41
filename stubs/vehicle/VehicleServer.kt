/*
 * Stand-in for the vehicle (the car's head unit, a device these machines lack). It listens on this
 * machine at the port the app connects to, over TLS with a self-signed certificate made at start,
 * and prints the pairing text the car's QR code carries: 16 characters, then the SHA-256
 * fingerprint of that certificate. It speaks the app's protocol from the app's own id and key
 * classes: registration, session, keep-alive, device name, the seat and climate queries, and
 * commands, which it applies to its own seat and climate state and confirms with a notification.
 */
package vehicle

import com.prireto.incar.controller.utilities.Utilities
import com.prireto.incar.crypto.AppConstants
import com.prireto.incar.crypto.AppConstants.JsonKeys
import com.prireto.incar.crypto.ClimateConstants.MessageIds
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

class VehicleServer(
    /** The 16 characters the QR code starts with; a phone registers with them. */
    val password: String = randomPassword(),
    val port: Int = JsonKeys.serverPort(),
    private val bindAddress: InetAddress = InetAddress.getLoopbackAddress()
) {
    /** Sessions open at once before a phone gets the max-sessions answer. */
    var maxSessions = 2
    /** While set, nothing is answered: the vehicle has stopped responding. */
    @Volatile
    var silent = false
    /** While set, each write goes out in two parts a moment apart, as TCP may hand it over. */
    @Volatile
    var splitMessages = false
    /** The feature configuration sent for the position-0 query (Utilities.parseVehicleConfig). */
    var config = "1,1,1,11,1,2,1,2,0,1,1,1,0"
    /** Ignition code of the status string: 6 ignition on, 7 running, anything else off. */
    var ignition = 7
    var centreDeployed = true
    val seats = arrayOf(Seat(), Seat())
    val zones = arrayOf(Zone(), Zone())
    /** Registered phones by device id, with their friendly names. */
    val phones = LinkedHashMap<String, String>()
    /** Every message received, oldest first. */
    val received = CopyOnWriteArrayList<JSONObject>()

    val certificate: X509Certificate
    private val sslContext: SSLContext
    private var serverSocket: ServerSocket? = null
    private val connections = CopyOnWriteArrayList<Connection>()
    private var sessions = 0

    class Seat {
        var massageOn = 0
        var program = 1
        var massageIntensity = 1
        var massageZone = 1
        var heatOn = 0
        var heatCode = 6
        var heatZone = 0
        var armRest = 0
        var calfRest = 0
        var pocketMap = 0
    }

    class Zone {
        var front = 1
        var power = 1
        var auto = 0
        var foot = true
        var face = true
        var blower = 3
        var fahrenheit = false
        var temperature = 21.5
        var locked = 0

        /** 0 auto, 1 foot, 2 face, 3 foot and face: the app's AirflowMode order. */
        val airflow: Int
            get() = (if (foot) 1 else 0) + (if (face) 2 else 0)
    }

    /** The centre console heating, shared by both seats. */
    var heatingState = 0

    init {
        val dir = Files.createTempDirectory("vehicle").toFile()
        val store = File(dir, "vehicle.p12")
        val storePassword = "vehicle"
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "vehicle", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "3650", "-dname", "CN=vehicle", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", storePassword, "-keypass", storePassword
        ).redirectErrorStream(true).start()
        process.inputStream.readBytes()
        check(process.waitFor() == 0) { "keytool failed" }
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(store).use { keyStore.load(it, storePassword.toCharArray()) }
        certificate = keyStore.getCertificate("vehicle") as X509Certificate
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, storePassword.toCharArray())
        sslContext = SSLContext.getInstance("TLS")
        sslContext.init(keyManagers.keyManagers, null, null)
        store.delete()
        dir.delete()
    }

    /** What the car's QR code carries: the password, then the certificate's fingerprint. */
    val pairingText: String
        get() = password + fingerprint(certificate)

    fun start(): VehicleServer {
        val socket = ServerSocket()
        socket.reuseAddress = true
        socket.bind(InetSocketAddress(bindAddress, port))
        serverSocket = socket
        Thread {
            try {
                while (true) {
                    val client = socket.accept()
                    val connection = Connection(client)
                    connections.add(connection)
                    Thread(connection).start()
                }
            } catch (e: IOException) {
                // closed by stop()
            }
        }.start()
        return this
    }

    /** Closes every connection, as when the vehicle's network goes down, but keeps listening. */
    fun dropConnections() {
        for (connection in connections) {
            connection.close()
        }
    }

    fun stop() {
        serverSocket?.close()
        dropConnections()
    }

    /** The status string of one side, as the seat and climate screens parse it. */
    fun status(position: Int): String {
        val seat = seats[position - 1]
        val zone = zones[position - 1]
        val fields = Array(27) { "0" }
        fields[0] = "${seat.massageOn}"
        fields[1] = "${seat.program}"
        fields[2] = "${seat.massageIntensity}"
        fields[3] = "${seat.massageZone}"
        fields[4] = "${seat.heatOn}"
        fields[5] = "${seat.heatCode}"
        fields[6] = "${seat.heatZone}"
        fields[7] = "${seat.armRest}"
        fields[8] = "${seat.calfRest}"
        fields[9] = "$heatingState"
        fields[10] = "${zone.front}"
        fields[11] = "${zone.power}"
        fields[12] = "${zone.auto}"
        fields[13] = "${zone.airflow}"
        fields[14] = "${zone.blower}"
        fields[16] = if (zone.fahrenheit) "1" else "0"
        fields[17] = if (zone.fahrenheit) "84.0" else "28.0"
        fields[18] = if (zone.fahrenheit) "60.0" else "16.0"
        fields[19] = "${zone.temperature}"
        fields[20] = "${zone.locked}"
        fields[24] = "$ignition"
        fields[25] = "${seat.pocketMap}"
        fields[26] = if (centreDeployed) "5" else "4"
        return fields.joinToString(",")
    }

    /** Sends a notification to every open session, as the vehicle does when its state changes. */
    fun notifyAll(id: Int, position: Int, data: Any) {
        for (connection in connections) {
            val header = connection.header ?: continue
            connection.send(message(id, header).put(JsonKeys.positionKey(), position).put(JsonKeys.dataKey(), data))
        }
    }

    private fun message(id: Int, header: String): JSONObject =
        JSONObject().put(JsonKeys.commandIdKey(), id).put(JsonKeys.sessionKey(), header)

    private inner class Connection(private val socket: Socket) : Runnable {
        private lateinit var output: OutputStream
        /** The session's header once a session is open on this connection. */
        @Volatile
        var header: String? = null

        override fun run() {
            try {
                val tls = sslContext.socketFactory.createSocket(socket, null, socket.port, true) as SSLSocket
                tls.useClientMode = false
                tls.startHandshake()
                output = tls.outputStream
                val input = tls.inputStream
                val pending = ByteArrayOutputStream()
                val buffer = ByteArray(JsonKeys.bufferSize())
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    pending.write(buffer, 0, count)
                    // The app's own splitter: its messages, too, are JSON objects with no separator.
                    for (text in Utilities.takeJsonObjects(pending)) {
                        val message = JSONObject(text)
                        received.add(message)
                        if (!silent) answer(message)
                    }
                }
            } catch (e: Exception) {
                // the phone closed the connection, or stop() did
            } finally {
                close()
            }
        }

        fun close() {
            if (header != null) {
                synchronized(this@VehicleServer) { sessions-- }
                header = null
            }
            connections.remove(this)
            try {
                socket.close()
            } catch (e: IOException) {
            }
        }

        /** Writes the messages together, one after another with no separator. */
        fun send(vararg messages: JSONObject) {
            val bytes = messages.joinToString("").toByteArray(Charsets.UTF_8)
            val part = if (splitMessages) bytes.size / 2 else bytes.size
            synchronized(this) {
                try {
                    output.write(bytes, 0, part)
                    output.flush()
                    if (part < bytes.size) {
                        Thread.sleep(50)
                        output.write(bytes, part, bytes.size - part)
                        output.flush()
                    }
                } catch (e: Exception) {
                }
            }
        }

        private fun answer(message: JSONObject) {
            val id = message.getInt(JsonKeys.commandIdKey())
            val position = message.optInt(JsonKeys.positionKey(), 0)
            val header = message.optString(JsonKeys.sessionKey(), "")
            when (id) {
                MessageIds.registration() -> register(message)
                MessageIds.updateUser() -> updateUser(message)
                MessageIds.openSession() -> openSession(header)
                else -> if (header == password) command(id, position, header, message)
            }
        }

        private fun register(message: JSONObject) {
            val deviceId = message.optString(JsonKeys.deviceIdKey())
            val token = message.optString(JsonKeys.dataKey())
            val reply = message(MessageIds.registration(), "")
            when {
                token != password -> send(reply.put(JsonKeys.dataKey(), JsonKeys.registrationInvalidQr()))
                phones.containsKey(deviceId) -> send(reply.put(JsonKeys.dataKey(), JsonKeys.registrationExistingUser()))
                else -> {
                    val name = "Phone ${phones.size + 1}"
                    phones[deviceId] = name
                    send(reply.put(JsonKeys.dataKey(), JsonKeys.registrationSuccess()),
                        message(MessageIds.userIdUpdate(), "").put(JsonKeys.dataKey(), name))
                }
            }
        }

        private fun updateUser(message: JSONObject) {
            val name = phones[message.optString(JsonKeys.deviceIdKey())]
            if (message.optString(JsonKeys.dataKey()) != password || name == null) {
                send(message(MessageIds.updateUser(), "").put(JsonKeys.dataKey(), JsonKeys.updateUserInvalid()))
            } else {
                // The phone keeps its friendly name and opens its session.
                send(message(MessageIds.updateUser(), "").put(JsonKeys.dataKey(), JsonKeys.updateUserSuccess()))
            }
        }

        private fun openSession(header: String) {
            val result = synchronized(this@VehicleServer) {
                when {
                    header != password -> JsonKeys.sessionOpenError()
                    this.header != null -> JsonKeys.sessionOpened()
                    sessions >= maxSessions -> JsonKeys.sessionMaxReached()
                    else -> {
                        sessions++
                        this.header = header
                        JsonKeys.sessionOpened()
                    }
                }
            }
            send(message(MessageIds.openSession(), header).put(JsonKeys.dataKey(), result))
        }

        private fun command(id: Int, position: Int, header: String, message: JSONObject) {
            when (id) {
                MessageIds.keepAliveQuery() -> send(message(MessageIds.COMMAND_RESPONSE, header))
                MessageIds.climateStateQuery() ->
                    send(message(MessageIds.VEHICLE_CONFIG, header).put(JsonKeys.positionKey(), 0).put(JsonKeys.dataKey(), config))
                MessageIds.seatStateQuery() -> if (position in 1..2) {
                    send(message(MessageIds.VEHICLE_STATUS, header).put(JsonKeys.positionKey(), position).put(JsonKeys.dataKey(), status(position)))
                }
                MessageIds.deviceNameMessageId -> {
                    val name = message.getString(JsonKeys.dataKey())
                    for (deviceId in phones.keys) phones[deviceId] = name
                    send(message(MessageIds.deviceNameMessageId, header).put(JsonKeys.dataKey(), AppConstants.keys.responseSuccess))
                }
                MessageIds.exitSeats() -> Unit
                MessageIds.temperatureCommand() -> {
                    val value = message.getDouble(JsonKeys.dataKey())
                    zonesAt(position).forEach { it.temperature = value }
                    notifyAll(id, position, value)
                }
                else -> applyCommand(id, position, message.getInt(JsonKeys.dataKey()))
            }
        }
    }

    private fun zonesAt(position: Int): List<Zone> = if (position in 1..2) listOf(zones[position - 1]) else zones.toList()

    private fun seatsAt(position: Int): List<Seat> =
        if (position in 1..2) listOf(seats[position - 1]) else listOf(seats[0])

    /** Applies an int command to the vehicle's state and confirms it under the command's id. */
    fun applyCommand(id: Int, position: Int, value: Int) {
        when (id) {
            MessageIds.massagePower() -> seatsAt(position).forEach { it.massageOn = value }
            MessageIds.massageProgram() -> seatsAt(position).forEach { it.program = value }
            MessageIds.massageZone() -> seatsAt(position).forEach { it.massageZone = value }
            MessageIds.massageIntensity() -> seatsAt(position).forEach { it.massageIntensity = value }
            MessageIds.temperaturePower() -> seatsAt(position).forEach { it.heatOn = value }
            MessageIds.temperatureIntensity() -> seatsAt(position).forEach { it.heatCode = value }
            MessageIds.temperatureMode() -> seatsAt(position).forEach { it.heatZone = value }
            MessageIds.temperatureArmRest() -> seatsAt(position).forEach { it.armRest = value }
            MessageIds.temperatureCalfRest() -> seatsAt(position).forEach { it.calfRest = value }
            MessageIds.temperaturePocketMap() -> seatsAt(position).forEach { it.pocketMap = value }
            MessageIds.seatConfiguration() -> heatingState = value
            MessageIds.powerCommand() -> zonesAt(position).forEach { it.power = value }
            MessageIds.fanSpeedCommand() -> zonesAt(position).forEach { it.blower = value }
            MessageIds.AUTO_MODE -> zonesAt(position).forEach {
                it.auto = value
                if (value == 1) {
                    it.foot = false
                    it.face = false
                }
            }
            MessageIds.ventOn(), MessageIds.ventOff() -> {
                for (zone in zonesAt(position)) {
                    val on = id == MessageIds.ventOn()
                    if (value == JsonKeys.footVent()) zone.foot = on
                    if (value == JsonKeys.faceVent()) zone.face = on
                }
                notifyAll(MessageIds.AIR_DISTRIBUTION, position, zonesAt(position).first().airflow)
                return
            }
            else -> return
        }
        notifyAll(id, position, value)
    }

    companion object {
        fun randomPassword(): String {
            val letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
            val random = SecureRandom()
            return (1..16).map { letters[random.nextInt(letters.length)] }.joinToString("")
        }

        fun fingerprint(certificate: X509Certificate): String =
            MessageDigest.getInstance("SHA-256").digest(certificate.encoded).joinToString("") { "%02X".format(it) }
    }
}

/** Starts the vehicle stand-in and prints the pairing text; `host` binds it to another address. */
fun main(args: Array<String>) {
    val address = if (args.isNotEmpty()) InetAddress.getByName(args[0]) else InetAddress.getLoopbackAddress()
    val server = VehicleServer(bindAddress = address).start()
    println("Vehicle stand-in listening on ${address.hostAddress}:${server.port}")
    println("Pairing text (the QR code's content): ${server.pairingText}")
}
