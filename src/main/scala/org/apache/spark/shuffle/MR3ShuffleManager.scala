/*
 * Chooses, per task, between MR3 logical inputs and outputs and the inherited sort-based shuffle.
 * Registrations sit in two maps keyed by task id, and each map is guarded by locking the map
 * itself. getWriter and getReader look up context.taskAttemptId, so a task must register under
 * that same id before Spark asks for its reader or writer. With no entry, they return what
 * SortShuffleManager would.
 */
package org.apache.spark.shuffle

import org.apache.spark.{SparkConf, TaskContext}
import org.apache.spark.shuffle.sort.SortShuffleManager
import scala.collection.mutable.HashMap
import mr3.spark.{SparkLogicalInput,SparkLogicalOutput}

class MR3ShuffleManager(conf: SparkConf) extends SortShuffleManager(conf) {

  /**
   * Logical outputs per task id; getWriter wraps the writer only when an entry exists here.
   */
  private[this] val logicalOutputMap = new HashMap[Long,Seq[SparkLogicalOutput]]
  /**
   * Per task id, logical inputs keyed by shuffle id, since getReader looks them up with
   * handle.shuffleId.
   */
  private[this] val logicalInputMap = new HashMap[Long,Map[Int,SparkLogicalInput]]

  def registerSparkLogicalInputs(mr3TaskId: Long, logicalInputs: Map[Int,SparkLogicalInput]): Unit = {
    logicalInputMap.synchronized {
      // a task registers its logical inputs at most once
      assert(!logicalInputMap.get(mr3TaskId).isDefined)
      logicalInputMap.put(mr3TaskId, logicalInputs)
    }
  }

  def unregisterSparkLogicalInputs(mr3TaskId: Long): Unit = {
    logicalInputMap.synchronized {
      logicalInputMap.remove(mr3TaskId)
    }
  }

  def registerSparkLogicalOutputs(mr3TaskId: Long, logicalOutputs: Seq[SparkLogicalOutput]): Unit = {
    logicalOutputMap.synchronized {
      // a task registers its logical outputs at most once
      assert(!logicalOutputMap.get(mr3TaskId).isDefined)
      logicalOutputMap.put(mr3TaskId, logicalOutputs)
    }
  }

  def unregisterSparkLogicalOutputs(mr3TaskId: Long): Unit = {
    logicalOutputMap.synchronized {
      logicalOutputMap.remove(mr3TaskId)
    }
  }

  override def getWriter[K, V](
      handle: ShuffleHandle,
      mapId: Long,
      context: TaskContext,
      metrics: ShuffleWriteMetricsReporter): ShuffleWriter[K, V] = {
    // The base writer is built in every case, because MR3ShuffleWriter passes all writing through
    // to it.
    val shuffleWriter = super.getWriter[K,V](handle, mapId, context, metrics)

    val logicalOutputsOpt = 
      logicalOutputMap.synchronized {
        logicalOutputMap.get(context.taskAttemptId)
      }

    if (logicalOutputsOpt.isDefined) {
      new MR3ShuffleWriter(shuffleWriter, context.partitionId, logicalOutputsOpt.get)
    } else {
      shuffleWriter
    }
  }

  override def getReader[K, C](
      handle: ShuffleHandle,
      startMapIndex: Int,
      endMapIndex: Int,
      startPartition: Int,
      endPartition: Int,
      context: TaskContext,
      metrics: ShuffleReadMetricsReporter): ShuffleReader[K, C] = {
    val baseShuffleHandle = handle.asInstanceOf[BaseShuffleHandle[K, _, C]]

    // mimic a code fragment from SortShuffleManager.getReader()
    val shouldBatchFetch =
      SortShuffleManager.canUseBatchFetch(startPartition, endPartition, context)

    val logicalInputOpt =
      logicalInputMap.synchronized {
        logicalInputMap.get(context.taskAttemptId).flatMap { logicalInputs =>
          // A task with registered inputs but none for this shuffle also falls back to the
          // inherited reader.
          logicalInputs.get(handle.shuffleId)
        }
      }

    if (logicalInputOpt.isDefined) {
      val logicalInput = logicalInputOpt.get
      val shuffleRange = ShuffleRange(startMapIndex, endMapIndex, startPartition, endPartition)
      // An open end map index becomes the input's partition count: for example, 0 to Int.MaxValue
      // with 8 partitions turns into 0 to 8, and any other end is kept.
      val actualShuffleRange = shuffleRange.updateEndMapIndex(logicalInput.numPartitions)
      new MR3ShuffleReader(
        baseShuffleHandle,
        context,
        metrics,
        actualShuffleRange,
        logicalInput,
        shouldBatchFetch = shouldBatchFetch)
    } else {
      super.getReader(handle, startMapIndex, endMapIndex, startPartition, endPartition, context, metrics)
    }
  }
}
