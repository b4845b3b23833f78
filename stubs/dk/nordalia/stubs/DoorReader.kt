// Stand-in for a door reader (a device): it plays the reader's side of the unlock exchange with
// the phone (SELECT, session start, session key with its proof, then the encrypted channel).
package dk.nordalia.stubs

import at.favre.lib.crypto.HKDF
import de.telneria.android.st2u.toByteArray
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class DoorReader(phoneKey: String, private val readerId: Int) {

    private val key = phoneKey.toByteArray()
    private val random = SecureRandom()
    private var rRandom = ByteArray(16)
    private var sessionKey = ByteArray(16)

    val select: ByteArray = "00A4040010ADEDE7BC6D81C8938523ED7142EA1FA400".toByteArray()

    fun sessionStart(orgId: Int? = null): ByteArray =
        if (orgId == null) byteArrayOf(0x00, 0x30)
        else ByteBuffer.allocate(6).put(0x00).put(0x30).putInt(orgId).array()

    /** Reads pRand from the session-start answer and builds the 54-byte session-key request. */
    fun sessionKeyRequest(sessionStartAnswer: ByteArray): ByteArray {
        check(sessionStartAnswer.size == 25 && sessionStartAnswer[0] == SUCCESS) { "session start failed" }
        val pRand = sessionStartAnswer.copyOfRange(9, 25)
        random.nextBytes(rRandom)
        sessionKey = HKDF.fromHmacSha256().extractAndExpand(pRand, key, rRandom, 16)
        return ByteBuffer.allocate(54).put(0x00).put(0x31).putInt(readerId).put(rRandom).put(mac(pRand)).array()
    }

    /** True when the phone proved that it knows the phone key: its answer is mac(rRandom). */
    fun checkSessionKeyAnswer(answer: ByteArray): Boolean =
        answer.contentEquals(byteArrayOf(SUCCESS) + mac(rRandom))

    fun encrypt(command: ByteArray): ByteArray {
        val iv = ByteArray(16).also { random.nextBytes(it) }
        return iv + cipher(Cipher.ENCRYPT_MODE, iv).doFinal(command)
    }

    fun decrypt(answer: ByteArray): ByteArray =
        cipher(Cipher.DECRYPT_MODE, answer.copyOfRange(0, 16)).doFinal(answer, 16, answer.size - 16)

    private fun mac(data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }

    private fun cipher(mode: Int, iv: ByteArray): Cipher =
        Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(mode, SecretKeySpec(sessionKey, "AES"), IvParameterSpec(iv))
        }

    private companion object {
        const val SUCCESS: Byte = 0x00
    }
}
