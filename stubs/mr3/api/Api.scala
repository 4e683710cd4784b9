// Stand-in for the DAG runtime's API (mr3.api), written from this project's callers only.
package mr3.api

trait UserCodeEvent

trait EventToLogicalInput extends UserCodeEvent {
  def updateSrcOutputDestInputIndex(srcOutputIndex: Int, destInputIndex: Int): EventToLogicalInput
}

package common {
  case class Logger(logger: org.slf4j.Logger) {
    def warn(message: String): Unit = logger.warn(message)
  }

  class MR3Exception(message: String) extends Exception(message)
}

package worker {
  trait LogicalInput {
    def initialize(): List[UserCodeEvent]
    def start(): Unit
    def handleEvents(events: List[UserCodeEvent]): Unit
    def close(): List[UserCodeEvent]
  }

  trait LogicalOutput {
    def initialize(): List[UserCodeEvent]
    def handleEvents(events: List[UserCodeEvent]): Unit
    def close(): List[UserCodeEvent]
  }
}
