package renritia

import java.io.File
import java.nio.file.{Files, Paths}

import scala.collection.JavaConverters._

object TestFiles {
  def temp(): String = Files.createTempDirectory("renritia").toString

  def write(path: String, lines: String*): String = {
    Files.createDirectories(Paths.get(path).getParent)
    Files.write(Paths.get(path), lines.asJava)
    path
  }

  /** the lines of a Spark output folder */
  def read(dir: String): Seq[String] =
    new File(dir).listFiles.filter(_.getName.startsWith("part-")).toSeq.flatMap(f => Files.readAllLines(f.toPath).asScala)
}
