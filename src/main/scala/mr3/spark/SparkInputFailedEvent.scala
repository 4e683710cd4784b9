/*
 * A failure notice naming a destination input index and version; re-indexing replaces both indices
 * but keeps the version.
 */
package mr3.spark

import mr3.api.EventToLogicalInput

case class SparkInputFailedEvent(srcOutputIndex: Int, destInputIndex: Int, version: Int) extends EventToLogicalInput {

  def updateSrcOutputDestInputIndex(srcOutputIndex: Int, destInputIndex: Int): EventToLogicalInput =
    SparkInputFailedEvent(srcOutputIndex, destInputIndex, version)
}
