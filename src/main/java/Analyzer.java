/**
 * Handed to VideoFrameDecoder.decodeStep for the analysing pass (pass 2), which keeps it.
 */
public class Analyzer {
}
