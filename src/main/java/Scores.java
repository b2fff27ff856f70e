import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.rms.RecordStore;

/**
 * Helpers for an RMS store holding places records in rank order, highest score first.
 */
public abstract class Scores {
	// Name of datastorage for RMS.
	private static final String db_name = "squid_scores";

	// Default size of the read buffer; records bigger than this get a
	// larger buffer allocated when they are read.
	private static final int buffersize = 32;

	// Number of high score places kept.
	private static final int places = 10;

	/**
	 * for debug.
	 */
	public static void listScores() {
		ScoreData[] scores = readScores();

		if (scores != null) {
			System.out.println("High scores:");
			Calendar cal = Calendar.getInstance();
			cal.setTimeZone(TimeZone.getTimeZone("UTC"));
			for (int i = 0; i < scores.length; i++) {
				cal.setTime(new Date(scores[i].time));
				System.out.println("Record " + i + ": " + cal.get(Calendar.DATE) + "." + (cal.get(Calendar.MONTH) + 1) + "." + cal.get(Calendar.YEAR) + " " + scores[i].score);
			}
		}
	}

	/**
	 * parse the entire record store and return array (top-down sorted).
	 */
	public static ScoreData[] readScores() {
		RecordStore rec = null;
		ScoreData[] result = new ScoreData[places];

		try {
			// Open main DB.
			rec = RecordStore.openRecordStore(db_name, true);

			// Prepare buffer.
			int reclen = rec.getNumRecords();
			byte[] buffer = new byte[buffersize];

			// If there is at least one entry in the base.
			if (reclen != 0) {
				// Parse each record.
				for (int i = 1; i <= reclen; i++) {
					// Resize buffer if need be.
					if (rec.getRecordSize(i) > buffer.length) {
						System.out.println("Default buffer too small, data was " + rec.getRecordSize(i) + " bytes.");
						buffer = new byte[rec.getRecordSize(i)];
					}

					// Read the record and parse it.
					int actual = rec.getRecord(i, buffer, 0);
					String value = new String(buffer, 0, actual);
					result[i-1] = new ScoreData(value);
				}
			}

			// Anything still missing gets a filler.
			if (reclen < places) {
				for (int i = reclen; i < places; i++) {
					result[i] = new ScoreData(0, 0);
				}
			}

			// Clean up.
			rec.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * add score + date to highscore file if it qualifies.
	 */
	public static int saveScore(int score) {
		int score_out = -1;

		// Get current time.
		ScoreData new_sd = new ScoreData(System.currentTimeMillis(), score);
		ScoreData[] sd_array = readScores();
		byte[] buffer;

		// Open up the record storage and empty it.
		RecordStore rec = null;

		try {
			// Recreated on every save so the records are written in rank order with IDs 1..places.
			RecordStore.deleteRecordStore(db_name);
			rec = RecordStore.openRecordStore(db_name, true);

			// Find the insertion point.
			int i = 0;
			// Using <= ranks a tie below the existing entry, and a score of 0 never beats the 0
			// fillers.
			while (i < places && score <= sd_array[i].score) {
				i++;
			}

			// Now we have either passed the array boundaries, or we have the
			// position to insert. In the latter case, make some room.
			if (i < places) {
				// Shifts lower entries down one place; the last one is dropped.
				for (int a = places-1; a > i; a--) {
					sd_array[a] = sd_array[a-1];
				}

				score_out = i+1;
				sd_array[i] = new_sd;
			}

			// Write records to DB.
			for (int k = 0; k < places; k++) {
				buffer = sd_array[k].toString().getBytes();
				rec.addRecord(buffer, 0, buffer.length);
			}

			// Clean up.
			rec.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return score_out;
	}
}
