/*
 * Drives UnlockService through NfcStack with the stub DoorReader. It checks the answers byte for
 * byte, the outcomes the service logs under its tag and the notifications it posts. Before each
 * test, setUp caches credentials for id 42 and marks the device as having a secure lock. open runs
 * the SELECT, session start and session key steps and returns a reader ready for encrypted
 * commands. The tests expect 0x01 0x01 for refused or unexpected input and 0x01 0x04 for the
 * denied-unlock and refused-certificate cases.
 */
package dk.nordalia.app_dependencies.kisi

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import de.telneria.android.st2u.toByteArray
import dk.nordalia.app_dependencies.kisi.data.handler.KisiHandler
import dk.nordalia.stubs.CredentialsServer
import dk.nordalia.stubs.DoorReader
import dk.nordalia.thesandbox.start.NfcStack
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UnlockServiceTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private val notificationManager = app.getSystemService(NotificationManager::class.java)!!
    private val keyguardManager = app.getSystemService(KeyguardManager::class.java)!!
    private lateinit var nfc: NfcStack

    @Before
    fun setUp() {
        // These constants also feed DoorReader, so the phone key matches unless a test passes
        // another one.
        KisiHandler(app).cacheCredentials(
            mapOf("id" to 42, "token" to SECRET, "key" to PHONE_KEY, "certificate" to ONLINE_CERTIFICATE)
        )
        nfc = NfcStack(Robolectric.buildService(UnlockService::class.java).create().get())
        // Every test starts with a secure lock, and tests that need a different state change the
        // shadow afterwards.
        shadowOf(keyguardManager).setIsDeviceSecure(true)
    }

    private fun send(apdu: ByteArray) = nfc.send(apdu)

    private fun open(reader: DoorReader = DoorReader(PHONE_KEY, READER_ID)): DoorReader {
        assertArrayEquals(byteArrayOf(0x00, 0x05), send(reader.select))
        val sessionStart = send(reader.sessionStart(7))!!
        // copyOf(9) compares only the first nine bytes; the full answer is then passed on
        // unchecked to the key request.
        assertArrayEquals("0003f700080000002a".toByteArray(), sessionStart.copyOf(9))
        assertTrue(reader.checkSessionKeyAnswer(send(reader.sessionKeyRequest(sessionStart))!!))
        return reader
    }

    /**
     * Encrypts the hex command with the reader, sends it and decrypts the answer, throwing if the
     * service answered null.
     */
    private fun DoorReader.command(command: String) = decrypt(send(encrypt(command.toByteArray()))!!)

    /**
     * Removing the prefix leaves UnlockError names such as NONE, so whole lists of outcomes can be
     * compared.
     */
    private fun outcomes() = ShadowLog.getLogsForTag("UnlockService").map { it.msg.removePrefix("Unlock error: ") }

    private fun titles() = shadowOf(notificationManager).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    @Test
    fun unlockExchangeAndSecondTap() {
        val reader = open()
        assertArrayEquals(("00$ONLINE_CERTIFICATE").toByteArray(), reader.command("0034"))
        assertEquals(listOf("NONE"), outcomes())

        // A second open has to pass too, so a new SELECT after a finished exchange starts the
        // exchange over.
        open()
    }

    @Test
    fun unexpectedCommandsAreRefused() {
        val reader = DoorReader(PHONE_KEY, READER_ID)
        // A session start sent before any SELECT is refused.
        assertArrayEquals(byteArrayOf(0x01, 0x01), send(reader.sessionStart()))
        assertArrayEquals(byteArrayOf(0x00, 0x05), send(reader.select))
        assertArrayEquals(byteArrayOf(0x01, 0x01), send(byteArrayOf(0x00, 0x31)))
        val channel = open()
        assertArrayEquals(byteArrayOf(0x01, 0x01), channel.command("0099"))
        // The 0032 ciphertext is cut to 5 and then to 16 bytes and refused each time. With the
        // three refusals above, that makes five UNEXPECTED_COMMAND outcomes.
        listOf(5, 16).forEach {
            assertArrayEquals(byteArrayOf(0x01, 0x01), channel.decrypt(send(channel.encrypt("0032".toByteArray()).copyOf(it))!!))
        }
        assertEquals(List(5) { "UNEXPECTED_COMMAND" }, outcomes())
    }

    @Test
    fun wrongReaderProofIsRefused() {
        // This reader holds a different key, so its proof fails at the key request and only
        // READER_PROOF_VALIDATION is logged.
        val reader = DoorReader("00112233", READER_ID)
        send(reader.select)
        val answer = send(reader.sessionKeyRequest(send(reader.sessionStart())!!))
        assertArrayEquals(byteArrayOf(0x01, 0x01), answer)
        assertEquals(listOf("READER_PROOF_VALIDATION"), outcomes())
    }

    @Test
    fun twoFactorCheckTellsTheLockState() {
        val reader = open()
        shadowOf(keyguardManager).setIsDeviceLocked(true)
        // Each 0032 reads the lock state at the moment it is sent, so the answers change within
        // one session.
        assertArrayEquals(byteArrayOf(0x00, 0x00), reader.command("0032"))
        shadowOf(keyguardManager).setIsDeviceLocked(false)
        assertArrayEquals(byteArrayOf(0x00, 0x01), reader.command("0032"))

        // Without a secure lock, 0032 is refused both times. A notification is expected after the
        // first refusal, while notifications are on. Over both refusals, only one logged outcome
        // is expected.
        shadowOf(keyguardManager).setIsDeviceSecure(false)
        assertArrayEquals(byteArrayOf(0x01, 0x01), reader.command("0032"))
        assertEquals(listOf("Set a screen lock"), titles())
        shadowOf(notificationManager).setNotificationsEnabled(false)
        assertArrayEquals(byteArrayOf(0x01, 0x01), reader.command("0032"))
        assertEquals(listOf("PHONE_LOCK_MISSING"), outcomes())
    }

    @Test
    fun deviceUnlockRequestIsDenied() {
        val reader = open()
        // 0033 is refused in the same pattern: one notification while notifications are on, and
        // one logged outcome over the two tries.
        assertArrayEquals(byteArrayOf(0x01, 0x04), reader.command("0033"))
        assertEquals(listOf("Unlock your phone"), titles())
        shadowOf(notificationManager).setNotificationsEnabled(false)
        assertArrayEquals(byteArrayOf(0x01, 0x04), reader.command("0033"))
        assertEquals(listOf("PHONE_LOCKED"), outcomes())
    }

    @Test
    fun offlineCertificateComesFromTheCredentialsServer() {
        // A single grant: the test secret may fetch the certificate for READER_ID, and any other
        // reader id gets 403.
        val grants = folder.newFile().apply { writeText("$SECRET $READER_ID $OFFLINE_CERTIFICATE\n") }
        val server = CredentialsServer(grants).apply { start() }
        try {
            assertArrayEquals("00$OFFLINE_CERTIFICATE".toByteArray(), open().command("0035"))
            // Reader 4712 has no grant, so the server's 403 becomes 0x01 0x04 and
            // CERTIFICATE_FETCH_DENIED.
            assertArrayEquals(byteArrayOf(0x01, 0x04), open(DoorReader(PHONE_KEY, 4712)).command("0035"))
        } finally {
            server.stop()
        }
        // With the server stopped, 0035 answers with the online certificate cached in setUp, and
        // the outcome is NONE.
        assertArrayEquals("00$ONLINE_CERTIFICATE".toByteArray(), open().command("0035"))
        assertEquals(listOf("NONE", "CERTIFICATE_FETCH_DENIED", "NONE"), outcomes())
    }

    private companion object {
        const val SECRET = "sandbox-token"
        const val PHONE_KEY = "000102030405060708090a0b0c0d0e0f"
        const val ONLINE_CERTIFICATE = "c0ffee"
        const val OFFLINE_CERTIFICATE = "0ff1ce"
        const val READER_ID = 4711
    }
}
