package renritia

import java.nio.file.{Files, Paths}

import org.junit.Assert.assertEquals
import org.junit.Test

import scala.collection.JavaConverters._

class EncodeADTest {
  @Test def hashesTheIdAndKeepsTheRestAfterATab(): Unit = {
    val dir = TestFiles.temp()
    encodeAD.main(Array(TestFiles.write(dir + "/in", "12345678\trest1", "abc\tx\ty", "nolinetab"), dir + "/out"))
    // sha256sum of "ad12345678", "abc" and "nolinetab"
    assertEquals(Seq(
      "81c0f21c51ff43e6cdc3494ceb4d49ff79786e42c5383a8fe8bc65c36f56b9e5\trest1",
      "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad\tx\ty",
      "77581e082a475d8280656ec3426a3c783079e05a62c83f7608dc10ab088d0c3c"),
      Files.readAllLines(Paths.get(dir + "/out")).asScala)
  }
}
