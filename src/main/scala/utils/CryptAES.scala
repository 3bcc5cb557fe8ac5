package utils

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** AES/ECB/PKCS5Padding，密钥为 16 字节 UTF-8，密文为 Base64 */
object CryptAES {
  private def cipher(mode: Int, key: String): Cipher = {
    val c = Cipher.getInstance("AES/ECB/PKCS5Padding")
    c.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"))
    c
  }

  def AES_Encrypt(key: String, text: String): String =
    Base64.getEncoder.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8")))

  def AES_Decrypt(key: String, text: String): String =
    new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder.decode(text)), "UTF-8")
}
