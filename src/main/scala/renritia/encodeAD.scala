package renritia

import java.io.{File, PrintWriter}
import utils.Encryption._

import scala.io.Source

object encodeAD {
  def main(args: Array[String]): Unit = {
    val input = args(0)
    val output = args(1)
    val writer = new PrintWriter(new File(output), "UTF-8")

    val source = Source.fromFile(input)
    try source.getLines().foreach{ x =>
      // Limit 2 keeps later tabs inside arr(1); the hash and the rest are written tab-separated, and
      // a line with no tab yields only the hash.
      val arr = x.split("\t",2)
      // ids of length 8 are hashed with an "ad" prefix
      val en = arr(0).length match {
        case 8 => SHA("ad"+arr(0))
        case _ => SHA(arr(0))
      }

      val encodeRes = if (arr.tail.length == 1)  en+"\t"+arr(1) else en

      writer.write(encodeRes + "\n")
    } finally {
      source.close()
      writer.close()
    }
  }
}
