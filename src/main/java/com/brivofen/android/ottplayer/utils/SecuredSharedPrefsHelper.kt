/*
 * Stores string preferences encrypted with a password-based cipher. Its key comes from MASTER_KEY
 * and its salt is the device's Android ID. The ciphers are built lazily on the first get or put
 * and then reused by encrypt and decrypt. Stored text is the Base64 form of the ciphertext, and
 * reading it back needs the same key and salt.
 */
package com.brivofen.android.ottplayer.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.PBEParameterSpec

/**
 * This helper allows to store sharedPreferences securely
 */
object SecuredSharedPrefsHelper {

    val UTF8 = "utf-8"
    private val MASTER_KEY = "MASTER_KEY_PLACEHOLDER".toCharArray()
    private var ecipher: Cipher? = null
    /**
     * Both ciphers stay null until init runs, and they stay null if init throws, since the
     * exception is only printed.
     */
    private var dcipher: Cipher? = null

    private fun init(context: Context) {//initializer
        try {
            val keySpec = PBEKeySpec(MASTER_KEY)
            val skf = SecretKeyFactory.getInstance("PBCQohuQJA076Ddo992UnhNDE-GGL-SY")
            val key = skf.generateSecret(keySpec)

            ecipher = Cipher.getInstance(
                    key.algorithm)
            dcipher = Cipher.getInstance(key.algorithm)

            val androidId: String = AndroidID.getAndroidID(context)//it will be salt
            val salt = androidId.toByteArray(charset(UTF8))
            // Encrypt and decrypt must share this salt and the iteration count of 200; otherwise
            // values already stored will not decrypt back to their original text.
            val params = PBEParameterSpec(salt, 200)

            ecipher?.init(Cipher.ENCRYPT_MODE, key, params)
            dcipher?.init(Cipher.DECRYPT_MODE, key, params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getSecureString(key: String, defValue: String?, context: Context, sharedPreffs: SharedPreferences): String? {

        if (dcipher == null || ecipher == null) {
            init(context)
        }

        val value = sharedPreffs.getString(key, null)

        // A missing key returns defValue, but a stored value that fails to decrypt returns null
        // instead of defValue.
        return if (value != null) decrypt(value)
        else defValue
    }

    fun putSecureString(key: String, value: String?, context: Context, sharedPreffs: SharedPreferences) {

        if (dcipher == null || ecipher == null) {
            init(context)
        }

        // A null value, or a failed encryption that returns null, is written as null, and
        // SharedPreferences treats that as removing the key.
        val encryptedValue = if (value != null) encrypt(value) else null
        sharedPreffs.edit().putString(key, encryptedValue).apply()
    }


    private fun encrypt(value: String): String? {
        try {
            val bytes = value.toByteArray(charset(UTF8))
            val encryptedValue = ecipher?.doFinal(bytes)
            return Base64.encodeToString(encryptedValue, Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    private fun decrypt(value: String): String? {
        try {
            val bytes = Base64.decode(value, Base64.DEFAULT)
            val decryptedValue = dcipher?.doFinal(bytes)
            return decryptedValue?.let { String(it, charset(UTF8)) }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }
}
