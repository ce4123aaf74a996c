/*
 * Provides byte helpers for AES-CBC with PKCS5 padding, repeating-key XOR, and hex and Base64
 * decoding. The one-argument AES overloads read the key and IV from the native Security class as
 * UTF-8 bytes and call the three-argument forms. Every failure path logs and returns an empty
 * array instead of throwing, so callers must treat an empty result as failure.
 */
package com.melteno.googlead.common.utils

import android.util.Base64
import android.util.Log
import androidx.annotation.Keep
import com.melteno.common.ndk.Security
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@Keep
object DGAdCryptUtils {

    @JvmStatic
    fun aes128CBCEncrypt(data: ByteArray?, key: ByteArray?, iv: ByteArray?): ByteArray {
        if (data == null || key == null || iv == null) {
            return ByteArray(0)
        }
        return try {
            // Padding adds 1 to 16 bytes, so 20 input bytes encrypt to 32 and 16 also encrypt to
            // 32. A key that is not 16, 24 or 32 bytes long, or an IV that is not 16 bytes, makes
            // init throw and yields an empty array.
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            val secretKey = SecretKeySpec(key, "AES")
            val ivParameterSpec = IvParameterSpec(iv)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec)
            cipher.doFinal(data)
        } catch (e: Exception) {
            Log.e("DGAdCryptUtils", "Encryption failed: ${e.localizedMessage}")
            ByteArray(0) // 加密失败时返回空数组
        }
    }

    @JvmStatic
    fun aes128CBCEncrypt(data: ByteArray?): ByteArray {
        val key = Security.getAES128CBCKey().toByteArray(Charsets.UTF_8)
        val iv = Security.getAES128CBCIv().toByteArray(Charsets.UTF_8)
        return aes128CBCEncrypt(data, key, iv)
    }

    @JvmStatic
    fun aes128CBCDecrypt(data: ByteArray?, key: ByteArray?, iv: ByteArray?): ByteArray {
        if (data == null || key == null || iv == null) {
            return ByteArray(0)
        }
        return try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            val secretKey = SecretKeySpec(key, "AES")
            val ivParameterSpec = IvParameterSpec(iv)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec)
            // A wrong key usually fails the padding check and returns an empty array. A wrong IV
            // can instead decrypt without error into altered bytes.
            cipher.doFinal(data)
        } catch (e: Exception) {
            Log.e("DGAdCryptUtils", "Decryption failed: ${e.localizedMessage}")
            ByteArray(0) // 解密失败时返回空数组
        }
    }

    @JvmStatic
    fun aes128CBCDecrypt(data: ByteArray?): ByteArray {
        val key = Security.getAES128CBCKey().toByteArray(Charsets.UTF_8)
        val iv = Security.getAES128CBCIv().toByteArray(Charsets.UTF_8)
        return aes128CBCDecrypt(data, key, iv)
    }

    @JvmStatic
    fun xordata(data: ByteArray, key: String): ByteArray {
        if (data.isEmpty() || key.isEmpty()) {
            return data
        }
        val keyData = key.toByteArray(Charsets.UTF_8)
        return data.mapIndexed { index, byte ->
            (byte.toInt() xor keyData[index % keyData.size].toInt()).toByte()
        }.toByteArray()
    }

    @JvmStatic
    fun hexStringToData(hex: String): ByteArray {
        val bytes = mutableListOf<Byte>()
        var hexString = hex
        while (hexString.isNotEmpty()) {
            // Two hex digits make one byte, and an odd trailing digit stands alone, so "abc" gives
            // 0xAB and then 0x0C.
            val slice = if (hexString.length >= 2) hexString.substring(0, 2) else hexString
            hexString = if (hexString.length >= 2) hexString.substring(2) else ""
            try {
                val byte = slice.toInt(16).toByte()
                bytes.add(byte)
            } catch (e: NumberFormatException) {
                Log.e("DGAdCryptUtils", "Invalid hex string: $slice")
                return ByteArray(0) // 转换失败时返回空数组
            }
        }
        return bytes.toByteArray()
    }

    @JvmStatic
    fun base64ToData(base64Str: String): ByteArray {
        return try {
            Base64.decode(base64Str, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            Log.e("DGAdCryptUtils", "Base64 decoding failed: ${e.localizedMessage}")
            ByteArray(0) // 出现异常时返回空数组
        }
    }

}
