/*
 * Reads a reduce task's shuffle range from map statuses delivered through a SparkLogicalInput
 * instead of the MapOutputTracker. read() waits on the input until each map index in the range has
 * a status, and deserializes each status with the SparkEnv serializer. It then turns them into
 * block locations with convertMapStatuses and leaves fetching and aggregation to
 * BlockStoreShuffleReader.
 */
package org.apache.spark.shuffle

import org.apache.spark.{MapOutputTracker, SparkEnv, TaskContext}
import org.apache.spark.scheduler.MapStatus
import mr3.spark.SparkLogicalInput

class MR3ShuffleReader[K, C](handle: BaseShuffleHandle[K, _, C],
                             context: TaskContext,
                             metrics: ShuffleReadMetricsReporter,
                             shuffleRange: ShuffleRange,
                             logicalInput: SparkLogicalInput,
                             shouldBatchFetch: Boolean) extends ShuffleReader[K, C] {

  override def read(): Iterator[Product2[K, C]] = {
    // indexed by map index, which MR3ShuffleWriter sends as the map task's partition id
    val mapStatuses = new Array[MapStatus](shuffleRange.endMapIndex)
    var missing = shuffleRange.endMapIndex - shuffleRange.startMapIndex
    var offset = 0
    val serializer = SparkEnv.get.serializer.newInstance()
    // throws MR3Exception if the input is closed while waiting
    while (missing > 0) {
      // offset is a cursor into the input's status stream; passing nextOffset back stops old
      // statuses from being returned again.
      val (statuses, nextOffset) = logicalInput.waitForMapStatusAndOffset(offset, missing)
      offset = nextOffset
      statuses.foreach { case (bs, mapIndex) =>
        if (mapIndex >= shuffleRange.startMapIndex && mapIndex < shuffleRange.endMapIndex) {
          // A repeated map index replaces the stored status without counting twice; for range
          // [0,2) and indices 0, 0, 1, missing goes 2, 1, 1, 0.
          if (mapStatuses(mapIndex) == null) {
            missing -= 1
          }
          mapStatuses(mapIndex) = serializer.deserialize[MapStatus](bs.asReadOnlyByteBuffer())
        }
      }
    }

    val blocks = MapOutputTracker.convertMapStatuses(handle.shuffleId,
      shuffleRange.startPartition, shuffleRange.endPartition, mapStatuses,
      shuffleRange.startMapIndex, shuffleRange.endMapIndex)
    new BlockStoreShuffleReader(handle, blocks.iter, context, metrics,
      shouldBatchFetch = shouldBatchFetch && blocks.enableBatchFetch).read()
  }
}
