package renritia

import org.junit.Assert.assertEquals
import org.junit.Test

class TagTest {
  @Test def eachRecordGetsItsLongestMatchingTag(): Unit = {
    val dir = TestFiles.temp()
    val tags = TestFiles.write(dir + "/tags", "t_short\tbaidu", "t_long\tbaidu\tmap", "t_other\tqq.com")
    TestFiles.write(dir + "/src1/a", "ad1\tua1\tt1\tmap.baidu.com\t/x", "ad3\tua3\tt3\texample.org\t/y", "ad4\tua4")
    TestFiles.write(dir + "/src2/a", "ad2\tua2\tt2\twww.baidu.com\t/s")
    tag.main(Array(dir + "/out", tags, "1", dir + "/src1", dir + "/src2"))
    assertEquals(Seq("ad1\tua1\tt_long\tt1\tmap.baidu.com\t/x", "ad2\tua2\tt_short\tt2\twww.baidu.com\t/s"),
      TestFiles.read(dir + "/out").sorted)
  }
}
