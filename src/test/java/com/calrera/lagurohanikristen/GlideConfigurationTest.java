/*
 * Checks that the Glide instance built for the Robolectric test application uses the ARGB_8888
 * decode format rather than the builder's default, by reading Glide's private field through
 * reflection.
 */
package com.calrera.lagurohanikristen;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideReadsTheModuleAndDecodesArgb8888() {
        // Glide.get builds the singleton on first use, so this call is what applies any
        // configuration the app supplies.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide 3.7.0 keeps the format that GlideBuilder was given in this field (PREFER_RGB_565 by default):
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
