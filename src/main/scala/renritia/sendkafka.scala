package renritia

import java.text.SimpleDateFormat
import java.util.Date

import kafka.KafkaProducerzxc._
import org.apache.spark.{SparkConf, SparkContext}

object sendkafka {
  var expireDay = "0"
  var tableSk: String = "bs_tab"
  val sdf: SimpleDateFormat = new SimpleDateFormat("yyyyMMdd")
  val sdf2: SimpleDateFormat = new SimpleDateFormat("yyyy/MM/dd")

  def getTime: String = {
    sdf.format(new Date())
  }
  def sendToKafka(table: String, key: String, value: String): Unit = {
    send(table + "\u0001" + expireDay + "\u0001" + key + "\u0001" + value)
  }
  def main(args: Array[String]): Unit = {
    val bcName = "Http"
    val blockSize = "4096"
    val usage =
      """[input] [key]"""
    val length = usage.split(" ", -1).length
    if (args.length < length) {
      println("Usage:" + usage)
      sys.exit(1)
    }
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

    val input = args(0)
    val key = args(1)
    val sparkConf = new SparkConf()
    val sc = new SparkContext(sparkConf)
    val data = sc.textFile(input).map { x =>
      val arr = x.split("\t", 2)
      (arr(0), arr(1))
    }
      .zipWithIndex()
      .collect()
    data.foreach{record =>
      sendToKafka(tableSk, key + "_" + getTime + "_" + record._2, "\t" + record._1._2 + "\t" +record._1._1)
    }
    sendToKafka(tableSk, key + "_" + getTime + "_total", data.length.toString)
    sc.stop()
  }
}
