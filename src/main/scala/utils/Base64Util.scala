package utils

import java.util.Base64

object Base64Util {
  /** 非 Base64 输入抛出 IllegalArgumentException */
  def decode(s: String): String = new String(Base64.getDecoder.decode(s), "UTF-8")
}
