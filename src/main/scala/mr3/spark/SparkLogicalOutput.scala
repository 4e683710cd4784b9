/*
 * Holds one task's serialized map status and partition id, and on close emits them as a single
 * map-status event. Its destination index and version come from the task index and attempt id.
 */
package mr3.spark

import com.google.protobuf.ByteString
import mr3.api.UserCodeEvent
import mr3.api.common.Logger
import mr3.api.worker.LogicalOutput
import org.slf4j.LoggerFactory

object SparkLogicalOutput {
  private val LOG = Logger(LoggerFactory.getLogger(SparkLogicalOutput.getClass.getSimpleName))
}

class SparkLogicalOutput(outputIndex: Int,
                         taskIndex: Int,
                         taskAttemptIdId: Int) extends LogicalOutput {

  import SparkLogicalOutput._

  private[this] var mapStatus: Option[ByteString] = None
  private[this] var partitionId: Int = 0

  override def initialize(): List[UserCodeEvent] = {
    List.empty
  }

  override def handleEvents(events: List[UserCodeEvent]): Unit = {
    // No incoming events are expected for this output.
    assert (false)
  }

  override def close(): List[UserCodeEvent] = {
    // If setResult was never called, close sends nothing; otherwise the values from the last
    // setResult call are sent.
    if (mapStatus.isEmpty) {
      LOG.warn("SparkLogicalOutput will not send a message because MapStatus is not set.")
      List.empty
    } else {
      List(SparkMapStatusEvent(outputIndex, partitionId, taskIndex, taskAttemptIdId, mapStatus.get))
    }
  }

  def setResult(partitionId: Int, mapStatus: ByteString): Unit = {
    this.partitionId = partitionId
    this.mapStatus = Some(mapStatus)
  }
}
