/*
 * Checks that the Glide singleton built for the Robolectric application decodes as ARGB_8888,
 * reading that setting through Glide's own getDecodeFormat method by reflection.
 */
package com.mivorio.dev473781.app884054;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

	@Test
	public void glideAppliesTheModuleNamedInTheManifest() throws Exception {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		// setAccessible lets invoke reach the method whatever its declared access.
		decodeFormat.setAccessible(true);
		// Glide 3's own default is PREFER_RGB_565.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
	}
}
