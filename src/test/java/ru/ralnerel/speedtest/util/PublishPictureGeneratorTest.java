/*
 * Checks that PublishPictureGenerator saves a measurement's picture as a PNG under external
 * storage, named after the measurement id, and that the file decodes to a 400 by 300 bitmap.
 */
package ru.ralnerel.speedtest.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.ralnerel.speedtest.model.Measurement;

@RunWith(RobolectricTestRunner.class)
public class PublishPictureGeneratorTest {

	@Test
	public void savesTheResultPictureUnderExternalStorage() {
		Measurement measurement = new Measurement();
		measurement.setId(7);
		String path = new PublishPictureGenerator(RuntimeEnvironment.getApplication(), measurement).saveBitmap();

		// Id 7 gives Measurements/measurement_7.png under the external storage root.
		File expected = new File(Environment.getExternalStorageDirectory(), "Measurements/measurement_7.png");
		assertEquals(expected.getAbsolutePath(), path);
		Bitmap saved = BitmapFactory.decodeFile(path);
		assertEquals(400, saved.getWidth());
		assertEquals(300, saved.getHeight());
	}
}
