package utils

import java.security.MessageDigest

object Encryption {
  /** SHA-256，64 位小写十六进制 */
  def SHA(s: String): String =
    MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8")).map("%02x".format(_)).mkString
}
