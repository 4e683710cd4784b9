/*
 * Tests the logical output and input without Spark. An output emits a status event only after
 * setResult. A failure event hides only the matching task and version, while offsets still count
 * every status received. A waiter blocks until enough statuses arrive, and close() makes it throw
 * MR3Exception.
 */
package mr3.spark

import com.google.protobuf.ByteString
import mr3.api.common.MR3Exception
import org.junit.Assert._
import org.junit.Test
import scala.concurrent.{Await, Future}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

class SparkLogicalTest {

  /**
   * Both index fields take taskIndex; the payload name makes results readable.
   */
  private def status(taskIndex: Int, version: Int, name: String) =
    SparkMapStatusEvent(0, taskIndex, taskIndex, version, ByteString.copyFromUtf8(name))

  private def names(result: (Seq[(ByteString, Int)], Int)) = (result._1.map(_._1.toStringUtf8), result._2)

  @Test
  def outputEmitsItsStatusOnlyOnceSet(): Unit = {
    val output = new SparkLogicalOutput(1, 2, 3)
    assertEquals(Nil, output.close())
    output.setResult(4, ByteString.copyFromUtf8("s"))
    assertEquals(List(SparkMapStatusEvent(1, 4, 2, 3, ByteString.copyFromUtf8("s"))), output.close())
  }

  @Test
  def failureHidesOnlyTheSameTaskAndVersionAndOffsetsMoveOn(): Unit = {
    val input = new SparkLogicalInput(0, 2)
    input.handleEvents(List(status(0, 1, "a"), status(1, 1, "b"), status(0, 2, "c"), SparkInputFailedEvent(9, 0, 1)))
    // "a" (task 0, version 1) is hidden by the failure; offset 3 counts the three statuses, not
    // the failure event.
    assertEquals((Seq("b", "c"), 3), names(input.getMapStatusAndOffset(0)))
    input.handleEvents(List(status(0, 1, "late"), status(1, 2, "d")))
    // "late" stays hidden because its task and version failed earlier, yet still counts, so the
    // offset goes from 3 to 5.
    assertEquals((Seq("d"), 5), names(input.getMapStatusAndOffset(3)))
  }

  @Test(timeout = 10000)
  def waiterBlocksUntilEnoughStatusesAndThrowsOnClose(): Unit = {
    val input = new SparkLogicalInput(0, 2)
    val enough = Future { input.waitForMapStatusAndOffset(0, 2) }
    input.handleEvents(List(status(0, 1, "a")))
    Thread.sleep(200)
    // After 200 ms, one status must not satisfy a wait for two.
    assertFalse(enough.isCompleted)
    input.handleEvents(List(status(1, 1, "b")))
    assertEquals((Seq("a", "b"), 2), names(Await.result(enough, 5.seconds)))

    // No status ever arrives past offset 2, so only close() can end this wait.
    val closed = Future { input.waitForMapStatusAndOffset(2, 1) }
    Thread.sleep(200)
    input.close()
    assertThrows(classOf[MR3Exception], () => Await.result(closed, 5.seconds))
  }
}
