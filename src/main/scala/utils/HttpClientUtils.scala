package utils

import org.apache.http.client.methods.{HttpGet, HttpPost}
import org.apache.http.entity.{ContentType, StringEntity}
import org.apache.http.impl.client.{CloseableHttpClient, HttpClients}
import org.apache.http.util.EntityUtils

/** CDR 号码服务的客户端；代理等取 JVM 系统属性（http.proxyHost / http.proxyPort） */
object HttpClientUtils {
  def getHttpClient: CloseableHttpClient = HttpClients.createSystem()

  /** 明文号码加密 */
  def get(phone: String, client: CloseableHttpClient): String =
    EntityUtils.toString(client.execute(new HttpGet("http://cdr.example:8090/cdr/encrypt?query=" + phone + "&token=TOKEN_PLACEHOLDER")).getEntity, "UTF-8")

  def post(url: String, body: String, client: CloseableHttpClient): String = {
    val post = new HttpPost(url)
    post.setEntity(new StringEntity(body, ContentType.APPLICATION_FORM_URLENCODED))
    EntityUtils.toString(client.execute(post).getEntity, "UTF-8")
  }
}
