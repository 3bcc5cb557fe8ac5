package renritia

import com.sun.net.httpserver.HttpServer
import stubs.CdrService
import org.junit.Assert.assertEquals
import org.junit.{AfterClass, BeforeClass, Test}
import utils.CryptAES

object CallTest {
  var server: HttpServer = _
  @BeforeClass def startCdrService(): Unit = server = CdrService.start()
  @AfterClass def stopCdrService(): Unit = server.stop(0)
}

class CallTest {
  val (taxi, bank) = ("8613800000001", "8613800000002")
  val (a, b, c, d) = ("8613900000001", "8613900000002", "8613900000003", "8613900000004")
  val off = Seq("0", "0", "0", "0", "0", "0", "0", "0", "0", "0")

  def record(fields: (Int, String)*): String = {
    val words = Array.fill(23)("")
    fields.foreach(f => words(f._1) = f._2)
    words.mkString(5.toChar.toString)
  }
  def cdma(origin: String, dest: String, time: String, seconds: Int): String =
    record(1 -> time, 7 -> CdrService.encrypt(origin), 8 -> CdrService.encrypt(dest), 22 -> seconds.toString)
  def net(origin: String, dest: String, time: String, seconds: Int): String =
    record(0 -> CdrService.encrypt(dest), 1 -> CdrService.encrypt(origin), 3 -> time, 4 -> seconds.toString)

  /** runs the job on two days of calls with b in the history; gives plain number -> tags */
  def run(job: Array[String] => Unit, key: String, filters: Seq[String]): Map[String, String] = {
    val dir = TestFiles.temp()
    val short = cdma(a, taxi, "20260101", 99)
    TestFiles.write("/user/dbs_ods/public/osor_dr_cdma_voice/20260101", cdma(a, taxi, "20260101", 30),
      cdma(a, bank, "20260101", 10), cdma(d, bank, "20260101", 15), cdma(taxi, b, "20260101", 7),
      short.substring(0, short.lastIndexOf(5.toChar)))
    TestFiles.write("/user/dbs_ods/public/osor_dr_set_net/20260101", net(taxi, c, "20260101080000", 5))
    TestFiles.write("/user/dbs_ods/public/osor_dr_cdma_voice/20260102", cdma(b, taxi, "20260102", 20), cdma(bank, c, "20260102", 50))
    TestFiles.write("/user/dbs_ods/public/osor_dr_set_net/20260102", net(a, taxi, "20260102093000", 45))
    val tags = TestFiles.write(dir + "/tags", "taxi\t" + taxi, "bank\t" + bank)
    val history = TestFiles.write(dir + "/history", CryptAES.AES_Encrypt(key, b.drop(2)) + "\ttaxi:20251231,1,1")
    job(Array(dir + "/out", tags, "1", history) ++ filters ++ Seq("20260101,20260102", "20260101,20260102"))
    TestFiles.read(dir + "/out").map(_.split("\t", 2)).map(x => CryptAES.AES_Decrypt(key, x(0)) -> ("\t" + x(1))).toMap
  }

  @Test def callInCountsTheCallsToEachTag(): Unit = assertEquals(
    Map(a.drop(2) -> "\ttaxi:20260102,2,75\tbank:20260101,1,10", d.drop(2) -> "\tbank:20260101,1,15"),
    run(call_in.main, "AES_KEY_16_BYTES", off))

  @Test def callOutCountsTheCallsFromEachTag(): Unit = assertEquals(
    Map(c.drop(2) -> "\tbank:20260102,1,50\ttaxi:20260101,1,5"),
    run(call_out.main, "YOUR_AES_KEY_16B", off))

  @Test def filters(): Unit = {
    // filter 1: more than 1 call and more than 0 seconds
    assertEquals(Map(a.drop(2) -> "\ttaxi:20260102,2,75"),
      run(call_in.main, "AES_KEY_16_BYTES", Seq("1", "1", "1", "0", "1", "0", "0", "0", "0", "0")))
    // filter 2: no outgoing call on 20260102; a made one, d none
    assertEquals(Map(d.drop(2) -> "\tbank:20260101,1,15"),
      run(call_in.main, "AES_KEY_16_BYTES", Seq("0", "0", "0", "0", "0", "1", "0", "9", "999", "20260102")))
  }
}
