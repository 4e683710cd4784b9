/*
 * Checks that waitForTaskResult blocks its thread until another thread calls setTaskResult and
 * then returns that same result; the 200 ms sleep lets the future start waiting first.
 */
package org.apache.spark.scheduler.cluster.mr3

import org.junit.Assert._
import org.junit.Test
import scala.concurrent.{Await, Future}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

class SparkTaskResultWaiterTest {

  @Test(timeout = 10000)
  def waitBlocksUntilAnotherThreadSetsTheResult(): Unit = {
    val waiter = new SparkTaskResultWaiter
    val result = Future { waiter.waitForTaskResult() }
    Thread.sleep(200)
    assertFalse(result.isCompleted)
    waiter.setTaskResult(SparkTaskSucceeded)
    assertEquals(SparkTaskSucceeded, Await.result(result, 5.seconds))
  }
}
