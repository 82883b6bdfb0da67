/*
 * Encrypts and decrypts strings with AES-GCM, using a key made from the UTF-8 bytes of a
 * configured string. The wire format is Base64 without line wraps, holding a 12-byte random IV
 * followed by the ciphertext and its 16-byte tag. encrypt builds this format and decrypt splits it
 * back apart. Both methods share one lazily created Cipher, which is re-initialised on every call.
 * They are synchronized so calls never interleave on that Cipher. On any failure each method
 * returns its input unchanged, so a caller gets a string back either way.
 */
package com.torretor.report.business.helper

import android.util.Base64
import com.torretor.report.GlobalConfig
import com.torretor.report.utils.LogEx
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object AESHelper {
    
    private const val TAG = "AESHelper"
    
    private val cipher by lazy {
        Cipher.getInstance("AES/GCM/NoPadding")
    }

    /**
     * The key is built on first use and reused after that. AES needs 16, 24 or 32 key bytes; any
     * other length makes cipher.init throw, and the input is then returned unchanged.
     */
    private val secretKey by lazy {
        LogEx.logDebug(TAG, "创建AES密钥...")
        val keyBytes = GlobalConfig.KEY_AES.toByteArray(Charsets.UTF_8)
        LogEx.logDebug(TAG, "密钥字节长度: ${keyBytes.size}")
        SecretKeySpec(keyBytes, "AES")
    }

    @Synchronized
    fun decrypt(content: String): String {
        LogEx.logDebug(TAG, "=== 开始AES解密 ===")
        LogEx.logDebug(TAG, "加密数据长度: ${content.length}")
        
        return try {
            // Puts back '+' characters that may have arrived as spaces, since the Base64 alphabet
            // contains no spaces.
            val edata = Regex(" ").replace(content, "+")
            val ebyte = Base64.decode(edata, Base64.NO_WRAP)
            LogEx.logDebug(TAG, "Base64解码完成，字节长度: ${ebyte.size}")

            // 至少包含 12 字节 IV 和 16 字节认证标签
            require(ebyte.size >= 12 + 16)
            // Layout example: 40 decoded bytes split into a 12-byte IV and 28 bytes, which are 12
            // ciphertext bytes plus the 16-byte tag.
            val iv = ebyte.copyOfRange(0, 12)
            val data = ebyte.copyOfRange(12, ebyte.size)

            // The 128-bit tag length matches the 16 tag bytes that encrypt appends.
            val gcmParameterSpec = GCMParameterSpec(128, iv, 0, 12)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmParameterSpec)
            // doFinal checks the tag, so a wrong key or altered data throws here and is handled by
            // the catch below.
            val decrypt = cipher.doFinal(data, 0, data.size)
            val resultString = decrypt.toString(Charsets.UTF_8)
            
            LogEx.logDebug(TAG, "=== AES解密成功 ===")
            LogEx.logDebug(TAG, "解密数据长度: ${resultString.length}")
            
            resultString
        } catch (e: Exception) {
            LogEx.logDebug(TAG, "=== AES解密失败 ===")
            LogEx.logDebug(TAG, "Exception: ${e.message}")
            // Failures are not signalled to the caller, including input shorter than 28 bytes
            // rejected by require; the original text is returned instead.
            content
        }
    }

    /**
     * 加密方法
     * @param content 需要加密的明文字符串
     * @return 加密后的Base64字符串
     */
    @Synchronized
    fun encrypt(content: String): String {
        LogEx.logDebug(TAG, "=== 开始AES加密 ===")
        LogEx.logDebug(TAG, "原始数据长度: ${content.length}")
        LogEx.logDebug(TAG, "原始数据预览: $content")
        
        return try {
            val key = GlobalConfig.KEY_AES
            LogEx.logDebug(TAG, "AES密钥长度: ${key.length}")
            
            // A blank key returns the plaintext as-is, before any cipher work.
            if (key.isBlank()) {
                LogEx.logDebug(TAG, "错误: AES密钥为空")
                return content
            }

            val ivByteSize = 12
            // A fresh random IV on each call keeps every key/IV pair unique, as GCM requires. The
            // JCE also refuses to re-initialise for encryption with a reused key and IV.
            val iv = ByteArray(ivByteSize).apply { SecureRandom().nextBytes(this) }
            LogEx.logDebug(TAG, "IV生成完成，长度: ${ivByteSize}")
            
            val bytes = content.toByteArray(Charsets.UTF_8)
            LogEx.logDebug(TAG, "原始数据字节长度: ${bytes.size}")

            val gcmParameterSpec = GCMParameterSpec(128, iv)
            LogEx.logDebug(TAG, "GCM参数创建完成")
            
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmParameterSpec)
            LogEx.logDebug(TAG, "加密器初始化完成")
            
            val encrypt = cipher.doFinal(bytes)
            LogEx.logDebug(TAG, "加密完成，加密数据长度: ${encrypt.size}")

            // 密文应为明文长度加 16 字节认证标签
            if (encrypt.size != bytes.size + 16) {
                LogEx.logDebug(TAG, "错误: 加密数据长度不正确")
                LogEx.logDebug(TAG, "期望长度: ${bytes.size + 16}, 实际长度: ${encrypt.size}")
                throw IllegalStateException("Encryption failed")
            }
            
            // Total length is 12 + n + 16. For example, a 5-byte plaintext gives 33 bytes, which
            // Base64-encode to 44 characters.
            val encryptMessage = ByteArray(ivByteSize + bytes.size + 16).apply {
                System.arraycopy(iv, 0, this, 0, ivByteSize)
                System.arraycopy(encrypt, 0, this, ivByteSize, encrypt.size)
            }
            LogEx.logDebug(TAG, "消息组装完成，总长度: ${encryptMessage.size}")

            val encodedMessage = Base64.encode(encryptMessage, Base64.NO_WRAP)
            val result = String(encodedMessage, Charsets.UTF_8)
            
            LogEx.logDebug(TAG, "Base64编码完成")
            LogEx.logDebug(TAG, "最终加密数据长度: ${result.length}")
            LogEx.logDebug(TAG, "最终加密数据预览: ${if (result.length > 50) result.take(50) + "..." else result}")
            LogEx.logDebug(TAG, "=== AES加密成功 ===")
            
            result
        } catch (e: Exception) {
            LogEx.logDebug(TAG, "=== AES加密失败 ===")
            LogEx.logDebug(TAG, "Exception Type: ${e.javaClass.simpleName}")
            LogEx.logDebug(TAG, "Exception Message: ${e.message}")
            LogEx.logDebug(TAG, "Exception Stack Trace:")
            e.printStackTrace()
            
            // 分析可能的失败原因
            when (e) {
                is IllegalArgumentException -> {
                    LogEx.logDebug(TAG, "加密失败分析: 参数错误")
                    LogEx.logDebug(TAG, "可能原因: 密钥格式错误、数据格式错误")
                }
                is SecurityException -> {
                    LogEx.logDebug(TAG, "加密失败分析: 安全异常")
                    LogEx.logDebug(TAG, "可能原因: 缺少加密权限、密钥长度不正确")
                }
                is IllegalStateException -> {
                    LogEx.logDebug(TAG, "加密失败分析: 状态异常")
                    LogEx.logDebug(TAG, "可能原因: 加密器未正确初始化、数据长度验证失败")
                }
                else -> {
                    LogEx.logDebug(TAG, "加密失败分析: 其他异常")
                    LogEx.logDebug(TAG, "建议: 检查密钥配置和加密算法支持")
                }
            }
            
            LogEx.logDebug(TAG, "返回原始数据（加密失败）")
            content
        }
    }
}
