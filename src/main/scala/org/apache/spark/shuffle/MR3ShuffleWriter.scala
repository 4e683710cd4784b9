/*
 * Passes writing and partition lengths straight to a delegate writer. When it stops, it serializes
 * the delegate's MapStatus with Spark's serializer and hands the bytes to every logical output as
 * the result for this partition.
 */
package org.apache.spark.shuffle

import com.google.protobuf.ByteString
import org.apache.spark.SparkEnv
import org.apache.spark.internal.Logging
import org.apache.spark.scheduler.MapStatus
import mr3.spark.SparkLogicalOutput

class MR3ShuffleWriter[K, V](delegate: ShuffleWriter[K, V],
                             partitionId: Int, 
                             logicalOutputs: Seq[SparkLogicalOutput]) extends ShuffleWriter[K, V] with Logging {

  override def write(records: Iterator[Product2[K, V]]): Unit = {
    delegate.write(records)
  }

  override def stop(success: Boolean): Option[MapStatus] = {
    val mapStatusOpt = delegate.stop(success)
    // With no MapStatus from the delegate, no output receives a result.
    mapStatusOpt.foreach { mapStatus =>
      val serializer = SparkEnv.get.serializer.newInstance()
      val bs = ByteString.copyFrom(serializer.serialize(mapStatus))
      logicalOutputs.foreach { logicalOutput => logicalOutput.setResult(partitionId, bs) }
    }

    mapStatusOpt
  }

  override def getPartitionLengths(): Array[Long] = {
    delegate.getPartitionLengths()
  }
}
