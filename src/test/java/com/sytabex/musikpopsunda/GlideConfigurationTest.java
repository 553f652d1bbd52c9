/*
 * Checks that the manifest declares exactly one Glide module, GlideConfiguration, and that its
 * applyOptions sets the builder's decode format to ARGB_8888.
 */
package com.sytabex.musikpopsunda;

import android.app.Application;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void manifestModuleSetsArgb8888() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // ManifestParser reads the module meta-data of the application's manifest, so a second
        // declared module also fails the size check.
        List<GlideModule> modules = new ManifestParser(app).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        GlideBuilder builder = new GlideBuilder(app);
        modules.get(0).applyOptions(app, builder);
        // GlideBuilder has no getter for the format, so the private decodeFormat field is read by
        // reflection and depends on that field name in the library.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
