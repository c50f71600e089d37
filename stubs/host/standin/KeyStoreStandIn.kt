// Stand-in for the phone's AndroidKeyStore, which Robolectric lacks: NOT the real keystore. A JCA
// provider named "AndroidKeyStore" whose KeyGenerator.AES makes software AES-256 keys (plain
// SecretKeySpec, usable with the default provider's AES/GCM) kept in memory under the alias of the
// KeyGenParameterSpec, and whose KeyStore serves them back. Installed by the tests and the run
// command, never by the app.
package standin

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class KeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in (software keys)") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Generator : KeyGeneratorSpi() {
        private var alias: String? = null

        // The spec is an android.security.keystore.KeyGenParameterSpec; read by reflection so a
        // provider installed from one Robolectric sandbox still works in the next.
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = params?.javaClass?.getMethod("getKeystoreAlias")?.invoke(params) as String
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun engineGenerateKey(): SecretKey {
            val made = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
            return SecretKeySpec(made.encoded, "AES").also { keys[alias ?: error("not initialised")] = it }
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key?, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) = throw UnsupportedOperationException()
    }

    companion object {
        /** Keys by alias, shared by every KeyStore instance of the provider. */
        private val keys = ConcurrentHashMap<String, SecretKey>()

        /** Registers the provider once per JVM (later calls find it already there). */
        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(KeyStoreStandIn())
        }
    }
}
