/*
 * Spark job that lists, for each calling number, the tag-library numbers it called, each with
 * latest call time, call count and total duration. Tag numbers and an optional history list are
 * collected to the driver and broadcast as lookup maps. Net and CDMA records are kept only when
 * the callee is tagged and the caller is not in history. They are then summed per caller and tag,
 * grouped and sorted per caller, and passed through two optional filters. Each caller is finally
 * resolved over HTTP, re-encrypted and written with its tag entries to one output file.
 */
package renritia

import org.apache.spark.{SparkConf, SparkContext}
import utils.{General, CryptAES, HttpClientUtils}

/**
 * 计算标签库所有号码的来电信息：每个来电号码对应的标签号码及通话次数、时长
 */ 
object call_in {
  def main(args: Array[String]) {
    val bcName = "Http"
    val blockSize = "4096"

    val usage = "[destpath] [tagpath] [vcores] [historypath] [dofilter1] [call_time1] [call_time1_value] [duration1] [duration1_value] [dofilter2] [call_out2] [call_in2] [duration2] [date] [cdmapath] [netpath]"

    // The usage string has 16 tokens, so 16 arguments are always required, including placeholders
    // for switched-off filters.
    val length = usage.split(" ", -1).length
    if (args.length < length) {
      println("Usage:" + usage)
      sys.exit(1)
    }

    //接收参数，过滤参数仅在对应开关为"1"时读取，否则为0
    val destpath = args(0)
    val tagpath = args(1)
    // Parallelism is twice the given cores, e.g. 50 gives 100.
    val vcores = args(2).toInt * 2
    val historypath = args(3)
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
    // Each comma-separated name becomes a directory under a fixed base, and -1 keeps empty names.
    val cdmapath = args(14).split(",", -1).map("/user/dbs_ods/public/osor_dr_cdma_voice/" + _)
    val netpath = args(15).split(",", -1).map("/user/dbs_ods/public/osor_dr_set_net/" + _)

    //系统配置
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

    val sparkConf = new SparkConf()
      .set("spark.default.parallelism", vcores.toString)

    val sc = new SparkContext(sparkConf)

    //获取标签库
    val tag = sc.textFile(tagpath).mapPartitions(lines => {
      val httpclient = HttpClientUtils.getHttpClient
      lines.map(line => {
        val xs = line.split("\t", 2)
        (HttpClientUtils.get(xs(1).trim, httpclient), xs(0))
      })
    })

    // collectAsMap keeps a single tag for a key that appears more than once.
    val bc_tagarr = sc.broadcast(tag.collectAsMap())
    // An empty path gives null, and every later use treats null as no history. Values are null, so
    // only key presence matters, and 11-digit numbers starting with 1 get "86" prefixed before
    // lookup.
    val historymap = if (historypath == "") null else sc.textFile(historypath).mapPartitions(lines => {
      val httpclient = HttpClientUtils.getHttpClient
      lines.map(y => {
        val arr = y.split("\t")
        val phone = CryptAES.AES_Decrypt("AES_KEY_16_BYTES", arr(0))
        (HttpClientUtils.get(if (phone.length == 11 && phone.startsWith("1")) "86" + phone else phone, httpclient), null)
      })
    }).collectAsMap()
    val bc_historymap = if (historymap == null) null else sc.broadcast(historymap)

    //获取网络通话
    val net = General.unionTextFile(netpath, sc).mapPartitions(lines => {
      val bc_tagarr_val = bc_tagarr.value
      val bc_historymap_val = if (bc_historymap == null) null else bc_historymap.value
      //0结束号码 1主叫号码或起呼基站区域号码 2被叫SP号码或通信对端号码 3起呼时间 4通信时长
      lines.map(line => {
        // Fields are split on char 5, and lines with 22 or fewer fields are dropped even though
        // only fields 0 to 4 are read.
        var words: Array[String] = line.split(5.toChar.toString, -1)
        if (words.length > 22) {
          val origin = words(1)
          //如果历史表中存在该号码，则跳过
          if (bc_historymap_val == null || !bc_historymap_val.contains(origin)) {
            val dest = words(0)
            val duration = words(4)
            // The time is the first 8 characters of the start time; a shorter value throws.
            val time = words(3).substring(0, 8)
            if (bc_tagarr_val.contains(dest)) {
              ((origin, bc_tagarr_val(dest)), (time, 1, duration.toInt))
            } else
              null
          } else null
        } else null
      })
    }).filter(_ != null)

    //获取移动电话通话
    val cdma = General.unionTextFile(cdmapath, sc).mapPartitions(lines => {
      val bc_tagarr_val = bc_tagarr.value
      val bc_historymap_val = if (bc_historymap == null) null else bc_historymap.value
      //7主叫号码 8被叫号码 22通话时长
      lines.map(line => {
        var words: Array[String] = line.split(5.toChar.toString, -1)
        if (words.length > 22) {
          val origin = words(7)
          //如果历史表中存在该号码，则跳过
          if (bc_historymap_val == null || !bc_historymap_val.contains(origin)) {
            val dest = words(8)
            val duration = words(22)
            val time = words(1)
            if (bc_tagarr_val.contains(dest)) {
              ((origin, bc_tagarr_val(dest)), (time, 1, duration.toInt))
            } else
              null
          } else null
        } else null
      })
    }).filter(_ != null)

    //通话次数、时长过滤
    val pairs = cdma.union(net)
      .reduceByKey((x, y) => {
      val time = if (x._1 > y._1) x._1 else y._1
      (time, x._2 + y._2, x._3 + y._3)
    }).map {
      case (k1, k2) =>
        (k1._1, List((k1._2, k2)))
    }.reduceByKey(_ ++ _)
      .map(x => (x._1, x._2.sorted(Ordering.by[(String, (String, Int, Int)), (String, Int, Int)](_._2).reverse))
    ).map(x => {
      val tag: StringBuilder = new StringBuilder
      x._2.foreach(y => {
        // An entry passes only if Int compare (-1, 0 or 1) of count against call_time1 equals
        // call_time1_value and the same holds for duration; count 5, threshold 3, value 1 passes.
        if (!(dofilter1 != "0" && (!y._2._2.compare(call_time1).equals(call_time1_value) || !y._2._3.compare(duration1).equals(duration1_value)))) {
          tag.append("\t" + y._1 + ":" + y._2._1 + "," + y._2._2 + "," + y._2._3)
        }
      })
      // Callers left with no entries are dropped, and the cache serves both the broadcast key set
      // and the filter input.
      if (tag.nonEmpty)
        (x._1, tag)
      else
        null
    }).filter(_ != null).cache

    val rdd = if (dofilter2 != "1") {
      pairs
    } else {
      val bc_data = sc.broadcast(pairs.map(x => (x._1, null)).collectAsMap())
      General.filterPhoneosor(sc, bc_data, call_out2, call_in2, duration2, date, pairs)
    }

    // After the null filter, repartition(1) writes the whole result as a single part file.
    rdd.mapPartitions(lines =>{
      val httpClient = HttpClientUtils.getHttpClient
      lines.map(x =>{
        val decodephone = HttpClientUtils.post("http://cdr.example:8090/cdr/decrypt","query="+x._1+"&token=TOKEN_PLACEHOLDER",httpClient)
        // Only 13-character results starting with "86" are kept, cut to 11 digits.
        val phone = if(decodephone.length == 13 && decodephone.startsWith("86")) decodephone.substring(2) else null
        if(phone == null) {
          null
        } else CryptAES.AES_Encrypt("AES_KEY_16_BYTES",phone) + x._2.toString()
      })
    }).filter(_ != null).repartition(1).saveAsTextFile(destpath)

    sc.stop
  }
}
