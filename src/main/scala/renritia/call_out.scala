/*
 * Spark job that profiles called numbers by the tags of the numbers that called them. It builds a
 * broadcast map from tagged origin numbers to tags, and optionally a set of history numbers to
 * exclude. Two call-record sources with different column layouts are reduced to per-(called
 * number, tag) totals. The totals are grouped per called number, sorted, optionally filtered, and
 * turned into tab-joined text. Each called number is then decrypted through an HTTP service,
 * normalized and re-encrypted. The lines are written as a single text file.
 */
package renritia

import org.apache.spark.{SparkContext, SparkConf}
import utils.{CryptAES, HttpClientUtils, General}

object call_out {
  def main(args: Array[String]) {
    val bcName = "Http"
    val blockSize = "4096"

    val usage = "[destpath] [tagpath] [vcores] [historypath] [dofilter1] [call_time1] [call_time1_value] [duration1] [duration1_value] [dofilter2] [call_out2] [call_in2] [duration2] [date] [cdmapath] [netpath]"

    // Sixteen positional arguments are required, including the filter values when their switches
    // are off.
    val length = usage.split(" ",-1).length
    if (args.length < length) {
      println("Usage:"+usage)
      sys.exit(1)
    }

    val destpath = args(0)
    val tagpath = args(1)
    // Twice the given core count becomes spark.default.parallelism.
    val vcores = args(2).toInt * 2
    val historypath = args(3)
    // 过滤条件只在开关为 "1" 时读取，否则为 0
    val dofilter1 = args(4)
    val call_time1 = if (dofilter1 == "1") args(5).toInt else 0
    val call_time1_value = if (dofilter1 == "1") args(6).toInt else 0
    val duration1 = if (dofilter1 == "1") args(7).toInt else 0
    val duration1_value = if (dofilter1 == "1") args(8).toInt else 0
    val dofilter2 = args(9)
    val call_out2 = if (dofilter2 == "1") args(10).toInt else 0
    val call_in2 = if (dofilter2 == "1") args(11).toInt else 0
    val duration2 = if (dofilter2 == "1") args(12).toInt else 0
    val date = if (dofilter2 == "1") args(13).toInt else 0

    val cdmapath = args(14).split(",",-1).map{
      x =>
        "/user/dbs_ods/public/osor_dr_cdma_voice/" + x
    }

    val netpath = args(15).split(",",-1).map{
      x =>
        "/user/dbs_ods/public/osor_dr_set_net/" + x
    }
    // These system properties are set before the SparkConf is built, because a new SparkConf reads
    // spark.* system properties when it is constructed.
    System.setProperty("spark.broadcast.factory", "org.apache.spark.broadcast." + bcName + "BroadcastFactory")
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

    val conf = new SparkConf()
      .set("spark.default.parallelism", vcores.toString)
    val sc = new SparkContext(conf)

    // 标签号码 -> 标签
    val bc_tagarr = {
      // Split limit 2 keeps the tag as the first field and the trimmed rest of the line as the
      // value resolved over HTTP. One client is created per partition and reused for every line.
      // If a resolved key repeats, collectAsMap keeps only one tag for it.
      val tag = sc.textFile(tagpath).mapPartitions{
        y =>
          val httpclient = HttpClientUtils.getHttpClient
          y.map {
            x =>
              val xs = x.split("\t",2)
              (HttpClientUtils.get(xs(1).trim,httpclient), xs(0))
          }
      }.collectAsMap()
      sc.broadcast(tag)
    }

    // 历史号码，出现过的被叫号码会被排除
    val bc_historymap = if (historypath == "") null else {
      val historymap = sc.textFile(historypath).mapPartitions{
        x =>
          val httpclient = HttpClientUtils.getHttpClient
          x.map{
            y =>
              val arr = y.split("\t")
              var phone = CryptAES.AES_Decrypt("YOUR_AES_KEY_16B",arr(0))
              // An 11-digit number starting with 1 gets the 86 prefix, giving 13 characters. Only
              // the keys are used, so the values are null.
              if (phone.length() == 11 && phone.startsWith("1")) {
                phone = "86" + phone
              }
              (HttpClientUtils.get(phone,httpclient), null)
          }
      }.collectAsMap()
      sc.broadcast(historymap)
    }


    val net = General.unionTextFile(netpath,sc).mapPartitions{
      x =>
        val bc_tagarr_val = bc_tagarr.value
        val bc_historymap_val = if (bc_historymap == null) null else bc_historymap.value
        x.map{
          line =>
            // The limit -1 keeps trailing empty fields, so the field count is stable. Lines with
            // 22 fields or fewer become null and are filtered out.
            val words = line.split(5.toChar.toString,-1)
            if (words.length > 22){
              val dest = words(0)
              if ((bc_historymap_val != null) && (bc_historymap_val.contains(dest))) {
                null
              } else {
                val origin = words(1)
                val duration = words(4)
                // The substring throws on a field shorter than 8 characters, and toInt throws on a
                // non-numeric duration, failing the task.
                val time = words(3).substring(0,8)
                if (bc_tagarr_val.contains(origin)) {
                  ((dest,bc_tagarr_val(origin)), (time, 1, duration.toInt))
                } else {
                  null
                }
              }
            } else {
              null
            }
        }
    }.filter(_ != null)


    val data = General.unionTextFile(cdmapath,sc).mapPartitions{
      x =>
        val bc_tagarr_val = bc_tagarr.value
        val bc_historymap_val = if (bc_historymap == null) null else bc_historymap.value
        x.map{
          line =>
            val words = line.split(5.toChar.toString,-1)
            if (words.length > 22){
              // The CDMA layout differs from the net one: called number in field 8, origin in 7,
              // time in 1 used whole, and duration in 22.
              val dest = words(8)
              if ((bc_historymap_val != null) && (bc_historymap_val.contains(dest))) {
                null
              } else {
                val origin = words(7)
                val duration = words(22)
                val time = words(1)
                if (bc_tagarr_val.contains(origin)) {
                  ((dest,bc_tagarr_val(origin)), (time, 1, duration.toInt))
                } else {
                  null
                }
              }
            } else {
              null
            }
        }
    }.filter(_ != null).union(net).reduceByKey{
      (x,y) =>
        (if (x._1 > y._1) x._1 else y._1, x._2 + y._2, x._3 + y._3)
    }.map{
      // The reduce above keeps the larger time string and sums counts and durations. For example,
      // ("0103",1,30) and ("0105",1,40) become ("0105",2,70). Rekeying by called number then
      // collects every tag of that number into one list.
      x =>
        (x._1._1,List((x._1._2,x._2)))
    }.reduceByKey(_ ++ _).map{
      // Sorting by the (time, count, duration) tuple in reverse puts the latest time first,
      // breaking ties by more calls, then longer duration.
      x =>
        (x._1,x._2.sorted(Ordering.by[(String, (String, Int, Int)), (String, Int, Int)](_._2).reverse))
    }.map{
      x =>
        val tag = new StringBuilder
        x._2.foreach{
          y =>
            // Int compareTo yields -1, 0 or 1, so each *_value picks the direction. For example,
            // call_time1=3 with value 1 keeps only counts above 3.
            if (dofilter1 == "0" || ((y._2._2.compareTo(call_time1) == call_time1_value) && (y._2._3.compareTo(duration1) == duration1_value))){
              tag.append("\t" + y._1 + ":" + y._2._1 + "," + y._2._2 + "," + y._2._3)
            }
        }
        // Called numbers left with no tag are dropped.
        if (tag.nonEmpty){
          (x._1,tag)
        } else {
          null
        }
    }.filter(_ != null).cache()

    val data1 = if (dofilter2 == "1") {
      // data is cached because it feeds both this key broadcast and filterPhoneosor.
      val bc_data = sc.broadcast(data.map{x => (x._1,null)}.collectAsMap())
      General.filterPhoneosor(sc,bc_data,call_out2,call_in2,duration2,date,data)
    } else {
      data
    }

    // 解密号码，仅保留 86 开头的 13 位号码，重新加密后输出
    data1.mapPartitions{
      y =>
        val httpClient = HttpClientUtils.getHttpClient
        y.map{
          x =>
            val decodephone = HttpClientUtils.post("http://decrypt.example:8090/cdr/decrypt","query="+x._1+"&token=YOUR_TOKEN",httpClient)
            // Only 13-character results starting with 86 are kept, stripped back to 11 digits.
            val phone = if (decodephone.length() == 13 && decodephone.startsWith("86")) decodephone.substring(2) else null
            if (phone == null) {
              null
            } else {
              // Each tag segment already starts with a tab, so the output is the encrypted number
              // followed by its tab-separated tags.
              CryptAES.AES_Encrypt("YOUR_AES_KEY_16B",phone) + x._2.toString()
            }
        }
    }.filter(_ != null).repartition(1).saveAsTextFile(destpath)
    sc.stop()
  }
}
