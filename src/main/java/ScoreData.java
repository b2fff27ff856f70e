/**
 * A wrapper for reading/writing data to the RMS and
 * allow the use of time (long) instead of date (String)
 * etc.
 */
public class ScoreData {
	public long time;
	public int score;

	public ScoreData(long time, int score) {
		this.score = score;
		this.time = time;
	}

	/**
	 * Parses the "time:score" form that toString writes; a string without ':' throws.
	 */
	public ScoreData(String str) {
		int idx = str.indexOf(':');
		this.time = Long.parseLong(str.substring(0, idx));
		this.score = Integer.parseInt(str.substring(idx + 1));
	}

	public String toString() {
		return Long.toString(time) + ':' + Integer.toString(score);
	}
}
