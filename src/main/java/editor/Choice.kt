package editor

/** One argument of a call as [SegmentList] splits it: its [name] when written `name = …`, and its offsets. */
class Choice(val name: String?, val start: Int, val end: Int)
