/*
 * Models three task outcomes and lets one thread block until another publishes one: setTaskResult
 * stores the outcome under this object's monitor and wakes every waiter.
 */
package org.apache.spark.scheduler.cluster.mr3

import java.nio.ByteBuffer

sealed trait SparkTaskResult
case object SparkTaskSucceeded extends SparkTaskResult
case class SparkTaskFailed(failedReason: ByteBuffer, isFatal: Boolean) extends SparkTaskResult
case class SparkTaskFetchFailure(failedReason: ByteBuffer,
                                 shuffleId: Int, mapId: Long, mapIndex: Int, message: String) extends SparkTaskResult

class SparkTaskResultWaiter {
  var taskResult: SparkTaskResult = null

  @throws[InterruptedException]
  def waitForTaskResult(): SparkTaskResult = synchronized {
    // The loop returns at once if a result was already set, and re-checks after spurious wakeups.
    // Passing null to setTaskResult keeps waiters blocked.
    while (taskResult == null) {
      this.wait()
    }
    return taskResult
  }

  def setTaskResult(taskResult: SparkTaskResult): Unit = synchronized {
    this.taskResult = taskResult
    this.notifyAll()
  }
}
