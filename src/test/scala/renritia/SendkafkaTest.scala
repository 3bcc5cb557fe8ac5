package renritia

import java.text.SimpleDateFormat
import java.time.Duration
import java.util.{Collections, Date, Properties}

import kafka.KafkaProducerzxc
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.StringDeserializer
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.collection.JavaConverters._

class SendkafkaTest {
  @Test def sendsEachLineThenTheTotal(): Unit = {
    sendkafka.main(Array(TestFiles.write(TestFiles.temp() + "/in", "k1\tv1", "k2\tv2"), "testkey"))
    val props = new Properties()
    props.put("bootstrap.servers", KafkaProducerzxc.BROKERS)
    val consumer = new KafkaConsumer[String, String](props, new StringDeserializer, new StringDeserializer)
    val partition = new TopicPartition(KafkaProducerzxc.TOPIC, 0)
    consumer.assign(Collections.singletonList(partition))
    consumer.seekToBeginning(Collections.singletonList(partition))
    val end: Long = consumer.endOffsets(Collections.singletonList(partition)).get(partition)
    var values = Seq[String]()
    while (consumer.position(partition) < end) values ++= consumer.poll(Duration.ofSeconds(1)).asScala.map(_.value)
    consumer.close()
    val key = "bs_tab\u00010\u0001testkey_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_"
    assertEquals(Seq(key + "0\u0001\tv1\tk1", key + "1\u0001\tv2\tk2", key + "total\u00012"), values.takeRight(3))
  }
}
