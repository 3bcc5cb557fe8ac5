/*
 * Reads delimited lines of ad, Base64-encoded ua and tag, decodes the ua and strips an "AD_"
 * prefix from the ad, then looks up a phone for each record in a parquet device table. Records are
 * matched on ad plus ua first, keeping the newest and heaviest row. When mohu is "1", ads left
 * unmatched fall back to ad-only matching. The result is written as phone-tab-tag lines to a
 * single text file.
 */
package renritia

/**
  * 电话标签匹配程序
  * 取"Windows", "Mac OS"数据单独打标签；取其它数据单独打标签；手机标签优选
  */

import org.apache.spark.SparkConf
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Dataset, SparkSession}
import utils.{Base64Util, General}

object phone {

  /**
    * 电话标签匹配
    *
    * @param mohu "1" 时对未能按 ad 和 ua 匹配到的数据按 ad 模糊匹配，"0" 时只取精确匹配
    */
  def phone_match(spark: SparkSession, data: RDD[(String, String, String)], mohu: String): Dataset[(String, String)] = {

    import spark.implicits._

    val device_info_path = "/user/demo_account/private/device_info_use/"
    // Both SQL queries below read the view "result", so it must be registered before they run.
    spark.read.parquet(device_info_path).createOrReplaceTempView("result")

    // 解码 ua，并去掉 ad 的 AD_ 前缀
    val rdd = data.map(x => {
      // A failed decode yields an empty ua, which can then only join result rows whose ua is also
      // empty.
      val ua = try {
        General.uaFilter(Base64Util.decode(x._2))
      } catch {
        case e: Exception => ""
      }
      val ad = {
        if (x._1.startsWith("AD_"))
          // A split limit of 2 keeps later underscores, so "AD_x_y" becomes "x_y".
          x._1.split("_", 2)(1)
        else
          x._1
      }
      (ad, ua, x._3)
    })

    // 利用ad和ua关联找到新增数据的标签
    rdd.toDF("ad", "ua", "tag").createOrReplaceTempView("data")
    // Ranks rows within each (ad, ua) pair by date descending, then weight descending, and keeps
    // only rank 1, giving one phone per pair.
    val data2 = spark.sql("select phone, tag, ad from (select phone, tag, ad, row_number() over(partition by ad, ua order by date desc ,weight desc) as rank from (select result.ad , result.ua , date, weight, phone, tag from result join data on result.ad = data.ad and result.ua = data.ua) tmp) tmp where rank = 1")

    // 取"Windows", "Mac OS"数据单独打标签；取其它数据单独打标签；手机标签优选
    mohu match {
      case "1" => {
        data2.createOrReplaceTempView("ad_ua")
        // Ads with no exact match rank type 0 (ua without Windows or Mac OS) before type 1, so
        // phone rows win. The union with ad_ua also drops duplicate rows.
        spark.sql("select phone, tag from (select ad, phone, row_number() over(partition by ad order by type, date desc ,weight desc) as rank from (select result.ad, if(ua like '%Windows%' or result.ua like '%Mac OS%', 1, 0) as type, date, weight, result.phone from result left outer join ad_ua on result.ad = ad_ua.ad where ad_ua.phone is null) result) result join (select data.ad, data.tag from data left outer join ad_ua on data.ad = ad_ua.ad where ad_ua.phone is null) data on result.ad = data.ad where rank = 1 union select phone, tag from ad_ua").map(x => {
          (x(0).toString, x(1).toString)
        })
      }
      case "0" => {
        // Exact matches only. Any mohu other than "1" or "0" throws a MatchError.
        data2.map(x => {
          (x(0).toString, x(1).toString)
        })
      }
    }
  }

  def main(args: Array[String]) {

    val bcName = "Http"
    val blockSize = "4096"

    val usage = """[input] [output] [mohu] [split]"""
    // The usage string has four words, so fewer than four arguments exits with status 1.
    val length = usage.split(" ", -1).length
    if (args.length < length) {
      println("Usage:" + usage)
      sys.exit(1)
    }
    System.setProperty("spark.broadcast.factory", s"org.apache.spark.broadcast.${bcName}BroadcastFactory")
    System.setProperty("spark.broadcast.blockSize", blockSize)
    System.setProperty("spark.shuffle.consolidateFiles", "true")
    System.setProperty("spark.driver.maxResultSize", "10G")
    System.setProperty("spark.network.timeout", "1000")
    System.setProperty("spark.core.connection.ack.wait.timeout", "6000")
    System.setProperty("spark.akka.timeout", "1000")
    System.setProperty("spark.shuffle.io.connectionTimeout", "1000")
    System.setProperty("spark.task.maxFailures", "3")
    System.setProperty("spark.yarn.max.executor.failures", "3")
    System.setProperty("spark.storage.memoryFraction", "0.4")
    val warehouseLocation = "private/sparksqldb"
    val spconf = new SparkConf()
      .set("spark.sql.shuffle.partitions", (3 * 480).toString)

    val spark = SparkSession
      .builder()
      .config(spconf)
      .getOrCreate()
    val sc = spark.sparkContext
    import spark.implicits._

    val input = args(0)
    val output = args(1)
    val mohu = args(2)
    val split = args(3)

    // 读取输入数据
    val data = sc
      .textFile(input)
      .map(x => {
        // split is treated as a regular expression. A line with fewer than two fields throws here,
        // while a missing third field gives an empty tag.
        val arr = x.split(split)
        val ad = arr(0)
        val ua = arr(1)
        val tag = try {arr(2)} catch {case e: Exception => ""}
        (ad, ua, tag)
      })
      .distinct()

    phone_match(spark, data, mohu)
      .map(x => x._1 + "\t" + x._2)
      .repartition(1)
      .write
      .text(output)

    spark.stop()
  }
}
