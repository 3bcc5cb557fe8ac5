/*
 * Loads id-to-tags lines, orders them by total tag text length from longest to shortest, and
 * broadcasts the collected array to utils.General.filterTag along with the arguments; each
 * six-field result is written tab-joined under destpath.
 */
package renritia

import org.apache.spark.{SparkConf, SparkContext}

object tag {
  def main(args: Array[String]): Unit = {
    val bcName = "Http"
    val blockSize = "4096"

    val usage =
      """[destpath] [tagpath] [vocres] [srcpath]..."""

    // The usage text splits into 4 tokens, so fewer than 4 arguments exits, and this same count is
    // passed on to filterTag.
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

    val destpath = args(0)
    val tagpath = args(1)
    // Default parallelism is twice the given value, so 8 yields 16.
    val vcores = args(2).toInt*2
    val srcpath = args(3)

    val sparkConf = new SparkConf()
      .set("spark.default.parallelism",vcores.toString)
    val sc = new SparkContext(sparkConf)

    val tag = sc.textFile(tagpath).map(x=>{
      val xs =x.split("\t",2)
      val id = xs(0)
      // Limit -1 keeps trailing empty tags; a line without a tab fails at xs(1).
      val tag_tmp = xs(1).split("\t",-1)
      (id,tag_tmp)
    }).sortBy(x=>{x._2.map(_.length).sum},false,1)
    // The sort used one partition, so the collected array stays in descending length order.
    val bc_tagarr = sc.broadcast(tag.collect())

    utils.General.filterTag(sc,length,args,bc_tagarr)
                 .map(x=>x._1+"\t"+x._2+"\t"+x._3+"\t"+x._4+"\t"+x._5+"\t"+x._6)
                 .saveAsTextFile(destpath)

    sc.stop()
  }
}
