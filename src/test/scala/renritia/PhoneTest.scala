package renritia

import java.util.Base64

import org.apache.spark.sql.SparkSession
import org.junit.Assert.assertEquals
import org.junit.{BeforeClass, Test}

object PhoneTest {
  @BeforeClass def writeDeviceInfo(): Unit = {
    val spark = SparkSession.builder().getOrCreate()
    import spark.implicits._
    Seq(("ad1", "iPhone; CPU iPhone OS 16", "20260101", 1.0, "13800000001"),
      ("ad2", "Windows NT 10.0; Win64", "20260105", 1.0, "13800000002"),
      ("ad2", "Linux; Android 14", "20260101", 1.0, "13800000003"))
      .toDF("ad", "ua", "date", "weight", "phone")
      .write.mode("overwrite").parquet("/user/demo_account/private/device_info_use/")
    spark.stop()
  }
}

class PhoneTest {
  def run(mohu: String): Seq[String] = {
    val dir = TestFiles.temp()
    val ua = Base64.getEncoder.encodeToString("Mozilla/5.0 (iPhone; CPU iPhone OS 16) Safari".getBytes("UTF-8"))
    phone.main(Array(TestFiles.write(dir + "/in", s"AD_ad1,$ua,taxi", "ad2,@@notbase64,bank"), dir + "/out", mohu, ","))
    TestFiles.read(dir + "/out").sorted
  }

  @Test def exactMatchesOnly(): Unit = assertEquals(Seq("13800000001\ttaxi"), run("0"))

  @Test def byAdMatchesPreferAPhoneToALaterDesktop(): Unit =
    assertEquals(Seq("13800000001\ttaxi", "13800000003\tbank"), run("1"))
}
