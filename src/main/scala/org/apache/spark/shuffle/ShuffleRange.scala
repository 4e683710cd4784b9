package org.apache.spark.shuffle

case class ShuffleRange(startMapIndex: Int, endMapIndex: Int, startPartition: Int, endPartition: Int) {

  // an endMapIndex of Int.MaxValue stands for all map partitions
  def updateEndMapIndex(numMapPartitions: Int) = {
    if (endMapIndex == Int.MaxValue)
      // Example: (0, Int.MaxValue, 2, 3) with 8 map partitions becomes (0, 8, 2, 3).
      ShuffleRange(this.startMapIndex, numMapPartitions, this.startPartition, this.endPartition)
    else
      this
  }
}
