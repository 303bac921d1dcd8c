/*
 * Supplies a 64-byte secret for database encryption, protected by an RSA key pair held in the
 * Android keystore. getOrCreateKey is the entry point. It loads the keystore, then either creates
 * a key pair, a random secret and a Base64 copy of its RSA encryption in preferences, or decrypts
 * the stored copy. The helper methods read the keyStore field that getOrCreateKey sets, so they
 * must run after it. Errors are printed and swallowed, not thrown.
 */
package app.database2

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.dravifen.CiscoLogger as AppLogger
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream

// Keeps the realm encryption key in shared preferences, encrypted with an RSA key pair from the Android keystore.
class SecretKeyStore private constructor(mContext: Context, priKeyAlias: String) {

    companion object KeyStoreFactory {
        private var instance: SecretKeyStore? = null

        /**
         * There is one shared instance, and only the context and key name from the first call are
         * used; later calls return it unchanged.
         */
        fun getInstance(context: Context, keyName: String): SecretKeyStore? {
            if (instance == null) {
                instance = SecretKeyStore(context, keyName)
            }
            return instance
        }
    }

    /**
     * Assigned in getOrCreateKey; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var keyStore: KeyStore
    private val prefs: SharedPreferences
    private var keyAlias: String
    /**
     * Realm requires a 64-byte encryption key, so generated secrets have this length.
     */
    private val keySize: Int = 64

    init {
        // The preferences file is named after the alias.
        this.prefs = mContext.getSharedPreferences(priKeyAlias, Context.MODE_PRIVATE)
        this.keyAlias = priKeyAlias

    }

    private fun generateAndStoreKey(): ByteArray {
        val key = ByteArray(keySize)
        try {
            // A secret is generated and saved only when no encrypted copy is stored yet;
            // getOrCreateKey removes the copy first so that this branch runs.
            if (this.prefs.getString("ENCRYPTED_KEY", null) == null) {
                val secureRandom = SecureRandom()
                secureRandom.nextBytes(key)

                val encryptedKeyB64 = encryptKey(key)
                this.prefs.edit().putString("ENCRYPTED_KEY", Base64.encodeToString(encryptedKeyB64, Base64.DEFAULT)).apply()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Removing the key pair sends the next getOrCreateKey call down the generation path
            // again.
            this.keyStore.deleteEntry(this.keyAlias)
        }
        return key
    }

    private fun loadStoredKey(): ByteArray {
        val encryptedKeyB64 = this.prefs.getString("ENCRYPTED_KEY", null)
        var key = ByteArray(keySize)
        try {
            // Reverses the Base64 step from generateAndStoreKey before RSA decryption; any failure
            // is printed and the initial array is returned.
            val encryptedKey = Base64.decode(encryptedKeyB64, Base64.DEFAULT)
            key = decryptKey(encryptedKey)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return key
    }

    @Throws(Exception::class)
    private fun decryptKey(encryptedKey: ByteArray): ByteArray {
        // The cast throws ClassCastException if the alias holds anything other than a private key
        // entry.
        val privateKeyEntry = this.keyStore.getEntry(this.keyAlias, null) as KeyStore.PrivateKeyEntry
        val output = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        output.init(Cipher.DECRYPT_MODE, privateKeyEntry.privateKey)
        val cipherInputStream = CipherInputStream(ByteArrayInputStream(encryptedKey), output)
        val values = ArrayList<Byte>()
        // Reads the stream one byte at a time until read returns -1, then copies the collected
        // bytes into an array.
        while (true) {
            val nextByte = cipherInputStream.read()
            if (nextByte != -1) {
                values.add(nextByte.toByte())
            } else {
                val bytes = ByteArray(values.size)
                for (i in bytes.indices) {
                    bytes[i] = values[i]
                }
                return bytes
            }
        }
    }

    @Throws(Exception::class)
    private fun encryptKey(secret: ByteArray): ByteArray {
        val privateKeyEntry = this.keyStore.getEntry(this.keyAlias, null) as KeyStore.PrivateKeyEntry
        val input = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        // Only the public key from the certificate is needed to encrypt.
        input.init(Cipher.ENCRYPT_MODE, privateKeyEntry.certificate.publicKey)
        val outputStream = ByteArrayOutputStream()
        val cipherOutputStream = CipherOutputStream(outputStream, input)
        // Closing the stream calls doFinal, which writes the RSA ciphertext; before close the
        // buffer may be empty.
        cipherOutputStream.write(secret)
        cipherOutputStream.close()
        return outputStream.toByteArray()
    }

    fun getOrCreateKey(): ByteArray {
        var secretKey = ByteArray(keySize)
        try {
            // The keystore is reloaded on each call, and this also sets the field the helper
            // methods depend on.
            this.keyStore = KeyStore.getInstance("AndroidKeyStore")
            this.keyStore.load(null)
            if (!this.keyStore.containsAlias(this.keyAlias)) {
                AppLogger.logCore.logInfo(SecretKeyStore::class.java.simpleName, "Has not exist secret key for realm, generate new one")

                val keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")

                // The pair must allow PKCS1 padding to match the RSA/ECB/PKCS1Padding cipher used
                // by encryptKey and decryptKey.
                val spec = KeyGenParameterSpec.Builder(this.keyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setRandomizedEncryptionRequired(false)
                    .build()

                keyPairGenerator.initialize(spec)
                keyPairGenerator.generateKeyPair()

                // A value stored under an earlier key pair can no longer be decrypted.
                this.prefs.edit().remove("ENCRYPTED_KEY").apply()
                secretKey = generateAndStoreKey()
            } else {
                AppLogger.logCore.logInfo(SecretKeyStore::class.java.simpleName, "Has exist secret key for realm.")
                // An existing pair means the secret was saved earlier, so it is decrypted instead
                // of being generated again.
                secretKey = loadStoredKey()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return secretKey
    }

}
