// Example: counts words twice under MR3ShuffleManager, once as a plain Spark job and once playing
// the DAG runtime's part (logical outputs and inputs, their registration and their events).
package org.apache.spark.shuffle

import java.util.Properties
import mr3.api.EventToLogicalInput
import mr3.spark.{SparkLogicalInput, SparkLogicalOutput}
import org.apache.spark._
import org.apache.spark.memory.TaskMemoryManager

object MR3ShuffleExample {

  def main(args: Array[String]): Unit = {
    val words = if (args.isEmpty) Seq("to", "be", "or", "not", "to", "be") else args.toSeq
    val sc = new SparkContext(conf)
    try {
      println(s"plain counts: ${plainCounts(sc, words)}")
      println(s"mr3 counts:   ${mr3Counts(sc, words)}")
    } finally {
      sc.stop()
    }
  }

  // Spark builds MR3ShuffleManager from spark.shuffle.manager.
  def conf: SparkConf = new SparkConf().setMaster("local[2]").setAppName("MR3ShuffleExample")
    .set("spark.shuffle.manager", classOf[MR3ShuffleManager].getName)
    .set("spark.driver.host", "localhost").set("spark.ui.enabled", "false")

  def plainCounts(sc: SparkContext, words: Seq[String]): Map[String, Int] =
    sc.parallelize(words, 2).map((_, 1)).reduceByKey(_ + _, 2).collect().toMap

  /**
   * Runs both halves of a shuffle by hand, as the DAG runtime would. Each map task is registered
   * with a SparkLogicalOutput so the manager uses its own writer. Each output's events are then
   * delivered to both reduce inputs. Each reduce task is registered with its input and reads only
   * its own partition.
   */
  def mr3Counts(sc: SparkContext, words: Seq[String]): Map[String, Int] = {
    val manager = SparkEnv.get.shuffleManager.asInstanceOf[MR3ShuffleManager]
    val rdd = sc.parallelize(words, 2).map((_, 1))
    // identity, then + and + make per-key sums, and mapSideCombine sums inside each map task
    // first; for the default words, partition 0 (to, be, or) and partition 1 (not, to, be) each
    // write 1 per key, and the reducers add them to to=2, be=2.
    val dep = new ShuffleDependency[String, Int, Int](rdd, new HashPartitioner(2),
      aggregator = Some(new Aggregator[String, Int, Int](identity, _ + _, _ + _)), mapSideCombine = true)
    // One input per reduce partition, each told the number of map partitions (2) it should expect
    // statuses from.
    val inputs = Seq.fill(2)(new SparkLogicalInput(dep.shuffleId, rdd.getNumPartitions))

    rdd.partitions.foreach { partition =>
      // Offsets 1000 and 2000 keep map and reduce attempt ids apart; MR3ShuffleManagerTest relies
      // on 1000 and 2000 being unregistered afterwards.
      val taskAttemptId = 1000L + partition.index
      val output = new SparkLogicalOutput(0, partition.index, 0)
      runTask(taskAttemptId, partition.index, rdd.getNumPartitions) { context =>
        // Registration must come before getWriter, and unregistration after stop, for this attempt
        // id to get the MR3 writer only inside this task.
        manager.registerSparkLogicalOutputs(taskAttemptId, Seq(output))
        val writer = manager.getWriter[String, Int](dep.shuffleHandle, taskAttemptId, context,
          context.taskMetrics.shuffleWriteMetrics)
        writer.write(rdd.iterator(partition, context))
        writer.stop(true)
        manager.unregisterSparkLogicalOutputs(taskAttemptId)
      }
      // close() yields no events unless a result was set on the output (see SparkLogicalTest).
      val events = output.close()
      inputs.zipWithIndex.foreach { case (input, inputIndex) =>
        // Every event is copied with destination index inputIndex, so both reducers receive every
        // map status and each picks its partition later.
        input.handleEvents(events.map(_.asInstanceOf[EventToLogicalInput].updateSrcOutputDestInputIndex(0, inputIndex)))
      }
    }

    // HashPartitioner puts each key in exactly one reduce partition, so concatenating the two
    // record lists into a Map loses nothing.
    inputs.zipWithIndex.flatMap { case (input, reduceIndex) =>
      val taskAttemptId = 2000L + reduceIndex
      runTask(taskAttemptId, reduceIndex, inputs.length) { context =>
        manager.registerSparkLogicalInputs(taskAttemptId, Map(dep.shuffleId -> input))
        val records = manager.getReader[String, Int](dep.shuffleHandle, reduceIndex, reduceIndex + 1, context,
          context.taskMetrics.createTempShuffleReadMetrics()).read().map(r => (r._1, r._2)).toList
        println(s"reduce partition $reduceIndex: ${records.mkString(" ")}")
        manager.unregisterSparkLogicalInputs(taskAttemptId)
        records
      }
    }.toMap
  }

  // Runs body under a TaskContext for taskAttemptId, as an executor does for a task.
  def runTask[T](taskAttemptId: Long, partitionId: Int, numPartitions: Int)(body: TaskContextImpl => T): T = {
    val context = new TaskContextImpl(0, 0, partitionId, taskAttemptId, 0, numPartitions,
      new TaskMemoryManager(SparkEnv.get.memoryManager, taskAttemptId), new Properties, SparkEnv.get.metricsSystem)
    TaskContext.setTaskContext(context)
    // The finally block also runs when body throws, as in MR3ShuffleManagerTest. Completion and
    // unset keep the next task on this thread from seeing a stale context.
    try body(context) finally {
      context.markTaskCompleted(None)
      TaskContext.unset()
    }
  }
}
