/*
 * Pins the formatting helpers. Time strings drop the hour field below one hour. Download texts
 * insert sizes from the platform file-size formatter into the given template. Byte counts beyond
 * int range are scaled down for progress values.
 */
package com.mivorio.dev391844.app598321;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.format.Formatter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {
    @Test
    public void timesShowMinutesSecondsAndHoursFromOneHour() {
        assertEquals("1:05", TimeFormatter.formatMillis(65000));
        // 3723000 ms is 3723 s, which is 1 h 2 min 3 s.
        assertEquals("1:02:03", TimeFormatter.formatMillis(3723000));
        assertEquals("1:35", TimeFormatter.formatSeconds(95));
    }

    @Test
    public void downloadTextsAndProgressValues() {
        Context context = RuntimeEnvironment.getApplication();
        String of = context.getString(R.string.downloading_x_of_y_bytesize);
        assertEquals("Downloading " + Formatter.formatFileSize(context, 2048) + " of "
                + Formatter.formatFileSize(context, 5000000),
                TimeFormatter.formatProgress(context, 2048, 5000000, of));
        assertEquals("Downloading " + Formatter.formatFileSize(context, 2048),
                TimeFormatter.formatSize(context, 2048, context.getString(R.string.downloading_x_bytesize)));
        // Sizes beyond int range still scale into it.
        assertEquals(4194304, TimeFormatter.toProgressValue(4294967296L));
    }
}
