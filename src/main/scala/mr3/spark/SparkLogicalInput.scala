/*
 * Collects map-status and failure events for one shuffle and lets readers fetch, from an offset,
 * the map statuses not marked failed, blocking until enough arrive. handleEvents appends under the
 * shared lock and wakes waiters. waitForMapStatusAndOffset filters and returns the entries plus
 * the total count, which serves as the next offset. close wakes all waiters so that they throw.
 */
package mr3.spark

import com.google.protobuf.ByteString
import mr3.api.UserCodeEvent
import mr3.api.common.{Logger, MR3Exception}
import mr3.api.worker.LogicalInput
import org.slf4j.LoggerFactory

import scala.collection.mutable.{HashSet, ListBuffer}

object SparkLogicalInput {
  private val LOG = Logger(LoggerFactory.getLogger(SparkLogicalInput.getClass.getSimpleName))
}

class SparkLogicalInput(val shuffleId: Int,
                        val numPartitions: Int) extends LogicalInput {

  private[this] val lock = new Object()

  // should access the following three variables with the lock held
  private[this] val mapStatuses = ListBuffer.empty[SparkMapStatusEvent]
  private[this] val obsoletedInputs = HashSet.empty[SparkInputFailedEvent]
  private[this] var isClosed = false

  override def initialize(): List[UserCodeEvent] = {
    List.empty
  }

  override def handleEvents(events: List[UserCodeEvent]): Unit = {
    lock.synchronized {
      events.foreach {
        case smse: SparkMapStatusEvent =>
          mapStatuses += smse
        case sife: SparkInputFailedEvent =>
          obsoletedInputs += sife
        case _ =>
          assert(false)
      }
      lock.notifyAll()
    }
  }

  override def close(): List[UserCodeEvent] = {

    lock.synchronized {
      isClosed = true
      lock.notifyAll()
    }

    List.empty
  }

  override def start(): Unit = {
    ()
  }

  def getMapStatusAndOffset(offset: Int): (Seq[(ByteString, Int)], Int) = {
    // An expected size of 0 means no waiting: it returns at once unless the input is closed.
    waitForMapStatusAndOffset(offset, 0)
  }

  def waitForMapStatusAndOffset(offset: Int, expectSize: Int): (Seq[(ByteString, Int)], Int) = {
    lock.synchronized {
      // The offset should be a count returned earlier, never more than the number of entries
      // received.
      assert (offset <= mapStatuses.length)

      var result = getValidMapStatus(offset)

      // The result is recomputed after each wakeup because a later failure event can remove
      // entries. For example, with offset 2, expectSize 3 and five entries of which one failed,
      // there are two valid entries and the call keeps waiting.
      while (isClosed == false && result.length < expectSize) {
        lock.wait()
        result = getValidMapStatus(offset)
      }
      // Once closed, the call throws even if enough entries had already been collected.
      if (isClosed) {
        throw new MR3Exception(s"SparkLogicalInput is closed")
      }
      (result, mapStatuses.length)
    }
  }

  // can be called only while lock is held
  private def getValidMapStatus(offset: Int): Seq[(ByteString, Int)] = {
    // A later call that passes the returned length skips failed entries as well, since the length
    // counts them.
    val newMapStatuses = mapStatuses.drop(offset)

    // exclude entries in obsoletedInputs
    val valid = newMapStatuses.filterNot { smse: SparkMapStatusEvent =>
      // Entries are matched only on the destination index and version; the source output index is
      // ignored.
      obsoletedInputs.exists { sife: SparkInputFailedEvent =>
        sife.destInputIndex == smse.destInputIndex && sife.version == smse.version
      }
    }

    // drop srcOutputIndex, destInputIndex, and version
    valid.map { smse: SparkMapStatusEvent =>
      (smse.mapStatus, smse.partitionId)
    }
  }
}
