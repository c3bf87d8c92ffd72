/*
 * Encrypts byte arrays with RSA under one built-in public key. encryptData builds the key on first
 * use through generatePublicKey, caches it in publicKey, then makes a fresh OAEP cipher per call;
 * any failure surfaces as one of the declared checked exceptions.
 */
package com.tencent.bugly.common.reporter.upload

import android.util.Base64
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

object EncryptionUtil {

    /**
     * Null until the first encryptData call, then reused so the key is decoded only once.
     */
    private var publicKey: PublicKey? = null

    /**
     * RSA加密算法
     *
     * @param data 内容
     * @return 密文
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun encryptData(data: ByteArray): ByteArray {
        if (publicKey == null) {
            publicKey = generatePublicKey()
        }
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding").apply {
            // OAEP uses SHA-256 for both the digest and MGF1 with an empty label, so whoever
            // decrypts must use the same parameters.
            init(Cipher.ENCRYPT_MODE, publicKey, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
        }
        // RSA encrypts one block: input may be at most the modulus length in bytes minus 66, or
        // doFinal throws.
        return cipher.doFinal(data)
    }

    /**
     * 通过base64编码生成RSA公钥
     *
     * @return RSA公钥
     */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    private fun generatePublicKey(): PublicKey {
        // Decoded bytes must be a DER X.509 SubjectPublicKeyInfo, the form X509EncodedKeySpec
        // expects.
        val publicKeyBytes = Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA68geFnp46/efYc9WoheJGk9CkL80BGx1ICZ2fmSb/z6ygAhgiNS9d/zjS2Xa1ZN1HIRoh31y2fYn5kTEmkVqyxvFyy/npNdhEbl8N56F10B6p7b8DdAD3Mt8kydC6aXi2aTU+TBQ6XDvfHPLaLPDzaFm0Szs2Dsg9y7F6fh70pOn5A+zfV+/RsSLkgRNV0KALfKPNXvqGMeKaWFNZRdHARIAy4nQ8lH8TxHC43nR0Vjb/bsU1pcifyeaDu6+i29wwvyl5ygfSVRCdHXFzT2a3IOdEoLsUODIACzN2iYEf+y6Mujy4BKARb6rw9Mdd3JUiMn6rIy2wfPqvif3TbBxnwIDAQAB", Base64.DEFAULT)
        val keySpec = X509EncodedKeySpec(publicKeyBytes)
        return KeyFactory.getInstance("RSA").generatePublic(keySpec)
    }

}
