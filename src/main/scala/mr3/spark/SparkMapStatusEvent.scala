/*
 * A map-status event carrying a partition id, destination index, version and serialized status;
 * re-indexing leaves it unchanged.
 */
package mr3.spark

import com.google.protobuf.ByteString
import mr3.api.EventToLogicalInput

case class SparkMapStatusEvent(srcOutputIndex: Int, partitionId: Int, destInputIndex: Int, version: Int, mapStatus: ByteString)
  extends EventToLogicalInput {

  def updateSrcOutputDestInputIndex(srcOutputIndex: Int, destInputIndex: Int): EventToLogicalInput = {
    // The arguments are ignored, so the producer's indices are kept.
    this
  }
}
