// Stand-in for the CDR number service that call_in and call_out reach (not the real service): an HTTP
// server on 127.0.0.1:8090 that encrypts (GET /cdr/encrypt?query=N) and decrypts (POST /cdr/decrypt, form
// query=E) numbers with AES under a key of its own, written as hex. It is reached as the jobs' HTTP proxy
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8090), so any host name in the url lands here; tokens are
// not checked. A value it cannot decrypt is answered "error".
package stubs

import java.net.InetSocketAddress
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import com.sun.net.httpserver.{HttpExchange, HttpServer}

object CdrService {
  private def cipher(mode: Int): Cipher = {
    val c = Cipher.getInstance("AES/ECB/PKCS5Padding")
    c.init(mode, new SecretKeySpec("cdr-stand-in-key".getBytes("UTF-8"), "AES"))
    c
  }

  def encrypt(number: String): String =
    cipher(Cipher.ENCRYPT_MODE).doFinal(number.getBytes("UTF-8")).map("%02x".format(_)).mkString

  def decrypt(hex: String): String =
    try new String(cipher(Cipher.DECRYPT_MODE).doFinal(hex.grouped(2).map(Integer.parseInt(_, 16).toByte).toArray), "UTF-8")
    catch { case _: Exception => "error" }

  private def query(form: String): String =
    form.split("&").find(_.startsWith("query=")).map(_.substring(6)).getOrElse("")

  def start(): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0)
    def serve(path: String, answer: HttpExchange => String): Unit = server.createContext(path, (ex: HttpExchange) => {
      val body = answer(ex).getBytes("UTF-8")
      ex.sendResponseHeaders(200, body.length)
      ex.getResponseBody.write(body)
      ex.close()
    })
    serve("/cdr/encrypt", ex => encrypt(query(ex.getRequestURI.getRawQuery)))
    serve("/cdr/decrypt", ex => decrypt(query(new String(ex.getRequestBody.readAllBytes(), "UTF-8"))))
    server.start()
    server
  }

  def main(args: Array[String]): Unit = start()
}
