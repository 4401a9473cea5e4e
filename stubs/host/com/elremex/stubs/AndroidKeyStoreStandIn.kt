/*
 * Stand-in for the device's Android Keystore, which Robolectric does not provide: a JCA provider
 * named "AndroidKeyStore" serving the KeyStore and AES KeyGenerator calls that data/KeystoreCrypto.kt
 * makes, with the keys kept in memory. It is registered for the tests and the start by the JVM
 * setting -Djava.security.properties=stubs/host/androidkeystore.security (pom.xml), not by app code.
 * It names no android.* type: the alias and key size are read off KeyGenParameterSpec by reflection,
 * since the spec comes from Robolectric's class loader and this class from the system one.
 */
package com.elremex.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "In-memory Android Keystore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    /** Generates an AES key and keeps it under the spec's alias, as the device keystore does. */
    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var sizeBits = 128
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec")

        override fun engineInit(keySize: Int, random: SecureRandom?) = engineInit(random)

        override fun engineInit(spec: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (spec?.javaClass?.name != "android.security.keystore.KeyGenParameterSpec") {
                throw InvalidAlgorithmParameterException("KeyGenParameterSpec expected, got $spec")
            }
            alias = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
            sizeBits = (spec.javaClass.getMethod("getKeySize").invoke(spec) as Int).takeIf { it > 0 } ?: 128
            random?.let { this.random = it }
        }

        override fun engineGenerateKey(): SecretKey {
            val name = checkNotNull(alias) { "not initialised" }
            val key = SecretKeySpec(ByteArray(sizeBits / 8).also(random::nextBytes), "AES")
            KEYS[name] = key
            return key
        }
    }

    /** The key entries; every instance sees the same ones, like the device keystore. */
    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = KEYS[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = if (KEYS.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            KEYS[alias] = key as? SecretKey ?: throw UnsupportedOperationException("only secret keys")
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { KEYS.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(KEYS.keys)
        override fun engineContainsAlias(alias: String) = KEYS.containsKey(alias)
        override fun engineSize() = KEYS.size
        override fun engineIsKeyEntry(alias: String) = KEYS.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    private companion object {
        val KEYS = ConcurrentHashMap<String, SecretKey>()
    }
}
