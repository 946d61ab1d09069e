/*
 * Parses FFmpeg's log lines for the input's total duration and the current encoding time,
 * returning -1 when a line carries neither. The extracted time text is handed to
 * Time.dateParseRegExp for conversion.
 */
package acr.browser.lightning.avd.services;

import acr.browser.lightning.avd.utils.Time;

import android.text.TextUtils;

public class FFMpegExecUtils {

  // Duration: 00:19:03.02, start: 15.954000, bitrate: 1959 kb/s
  private static final String DURATION = "duration:";

  /**
   * For "Duration: 00:19:03.02, start: ..." the start index skips "duration:" and the space, and
   * the end is the next comma, giving "00:19:03.02". A line with no comma after the label returns
   * -1.
   */
  public static long getDuration(String message) {
    if (TextUtils.isEmpty(message) || !message.toLowerCase()
        .contains(DURATION)) {
      return -1;
    }
    message = message.toLowerCase()
        .trim();
    // Skip the label and the following space
    int startTime = message.indexOf(DURATION) + DURATION.length() + 1;
    int endTime = message.indexOf(",", startTime);
    if (startTime < 0 || endTime < 0) {
      return -1;
    }
    String duration = message.substring(startTime, endTime);

    return Time.dateParseRegExp(duration);
  }

  private static final String FRAME = "frame=";
  private static final String TIME = "time=";

  /**
   * For "frame= 1 ... time=00:10:15.02 bitrate=..." the text between "time=" and the next space,
   * "00:10:15.02", is parsed. If "time=" is the last token after trimming, there is no space and
   * -1 is returned.
   */
  public static long getFrameTime(String message) {
    if (TextUtils.isEmpty(message) || !message.toLowerCase()
        .contains(FRAME) || !message.toLowerCase()
        .contains(TIME)) {
      return -1;
    }
    // frame=    1 fps=0.0 q=0.0 size=    4911kB time=00:10:15.02 bitrate=4505.2kbits/s
    message = message.toLowerCase()
        .trim();
    int startTime = message.indexOf(TIME) + TIME.length();
    int endTime = message.indexOf(" ", startTime);
    if (startTime < 0 || endTime < 0) {
      return -1;
    }
    String frameTime = message.substring(startTime, endTime);

    return Time.dateParseRegExp(frameTime);
  }
}
