package work

/** A worker's result and its output data. */
class WorkResult(val outputData: Map<String, Any?>)
