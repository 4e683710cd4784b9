/*
 * Runs the example's counts on a local context under MR3ShuffleManager and expects both to agree.
 * It then checks that the attempt ids mr3Counts used, once unregistered, get writers and readers
 * other than MR3's. Finally, an input registered after being closed must make read() throw
 * MR3Exception rather than block.
 */
package org.apache.spark.shuffle

import mr3.api.common.MR3Exception
import mr3.spark.{SparkLogicalInput, SparkLogicalOutput}
import org.apache.spark.{HashPartitioner, ShuffleDependency, SparkContext, SparkEnv}
import org.junit.Assert._
import org.junit.Test

class MR3ShuffleManagerTest {

  @Test(timeout = 120000)
  def registeredAndPlainShufflesCountAlike(): Unit = {
    val sc = new SparkContext(MR3ShuffleExample.conf)
    try {
      val words = Seq("a", "b", "a", "c", "a", "b")
      val expected = Map("a" -> 3, "b" -> 2, "c" -> 1)
      assertEquals(expected, MR3ShuffleExample.mr3Counts(sc, words))
      assertEquals(expected, MR3ShuffleExample.plainCounts(sc, words))

      val manager = SparkEnv.get.shuffleManager.asInstanceOf[MR3ShuffleManager]
      // This dependency only supplies a fresh shuffle handle; its RDD never runs.
      val handle = new ShuffleDependency[String, Int, Int](sc.parallelize(words).map((_, 1)),
        new HashPartitioner(2)).shuffleHandle
      // mr3Counts unregistered task attempt 1000 (a map task) and 2000 (a reduce task)
      MR3ShuffleExample.runTask(1000L, 0, 2) { context =>
        val writer = manager.getWriter[String, Int](handle, 1000L, context, context.taskMetrics.shuffleWriteMetrics)
        assertFalse(writer.isInstanceOf[MR3ShuffleWriter[_, _]])
      }
      MR3ShuffleExample.runTask(2000L, 0, 2) { context =>
        val metrics = context.taskMetrics.createTempShuffleReadMetrics()
        // The fallback reader is only built, never read.
        assertFalse(manager.getReader(handle, 0, 1, context, metrics).isInstanceOf[MR3ShuffleReader[_, _]])
        // an input closed while the reader waits ends the read
        val input = new SparkLogicalInput(handle.shuffleId, 2)
        input.close()
        // Attempt 2000 now resolves to the MR3 reader, and its input is already closed, so the
        // wait in read() throws at once.
        manager.registerSparkLogicalInputs(2000L, Map(handle.shuffleId -> input))
        assertThrows(classOf[MR3Exception], () => manager.getReader(handle, 0, 1, context, metrics).read())
      }
    } finally {
      // Stops the context even when an assertion fails, so a failed run leaves no context behind.
      sc.stop()
    }
  }
}
