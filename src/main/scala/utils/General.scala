package utils

import org.apache.spark.SparkContext
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.rdd.RDD

object General {
  def unionTextFile(paths: Array[String], sc: SparkContext): RDD[String] = {
    sc.union(paths.map(sc.textFile(_)))
  }

  /**
   * 标签匹配：源数据 ad ua time host url，host+url 包含标签的全部关键词即命中，按广播数组顺序取第一个（最长的）标签
   * 源路径为从 length - 1 起的全部参数
   */
  def filterTag(sc: SparkContext, length: Int, args: Array[String], bc_tagarr: Broadcast[Array[(String, Array[String])]]): RDD[(String, String, String, String, String, String)] = {
    unionTextFile(args.drop(length - 1), sc).flatMap(line => {
      val words = line.split("\t", -1)
      if (words.length < 5) None
      else {
        val text = words(3) + words(4)
        bc_tagarr.value.find(_._2.forall(k => k.isEmpty || text.contains(k)))
          .map(t => (words(0), words(1), t._1, words(2), words(3), words(4)))
      }
    })
  }

  /**
   * 当天通话过滤：统计 bc_data 中号码在 date 当天的主叫次数、被叫次数和通话总时长，
   * 保留主叫 <= call_out2、被叫 <= call_in2、时长 <= duration2 的号码（当天无通话计为 0）
   */
  def filterPhoneosor(sc: SparkContext, bc_data: Broadcast[scala.collection.Map[String, Null]], call_out2: Int, call_in2: Int, duration2: Int, date: Int, data: RDD[(String, StringBuilder)]): RDD[(String, StringBuilder)] = {
    //CDMA: 7主叫号码 8被叫号码 22通话时长；网络: 1主叫号码 0结束号码 4通信时长
    def calls(path: String, origin: Int, dest: Int, duration: Int) = sc.textFile(path + date).flatMap(line => {
      val words = line.split(5.toChar.toString, -1)
      if (words.length > 22) {
        val seconds = words(duration).toInt
        Seq((words(origin), (1, 0, seconds)), (words(dest), (0, 1, seconds))).filter(x => bc_data.value.contains(x._1))
      } else Nil
    })
    val stats = calls("/user/dbs_ods/public/osor_dr_cdma_voice/", 7, 8, 22)
      .union(calls("/user/dbs_ods/public/osor_dr_set_net/", 1, 0, 4))
      .reduceByKey((x, y) => (x._1 + y._1, x._2 + y._2, x._3 + y._3))
    data.leftOuterJoin(stats).filter(x => {
      val (out, in, seconds) = x._2._2.getOrElse((0, 0, 0))
      out <= call_out2 && in <= call_in2 && seconds <= duration2
    }).map(x => (x._1, x._2._1))
  }

  /** ua 中第一对括号内的设备部分，没有括号时为整个 ua */
  def uaFilter(ua: String): String = {
    val start = ua.indexOf('(')
    val end = ua.indexOf(')', start + 1)
    (if (start >= 0 && end > start) ua.substring(start + 1, end) else ua).trim
  }
}
