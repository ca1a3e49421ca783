/*
 * Checks each resource declared in public.xml against the app's R class. The field of the same
 * type and name, with dots as underscores, must hold an id that the resources resolve back to that
 * name and type.
 */
package com.drabera.jaras;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    // R.java is hand-written: the id it gives each resource of the app must lead to that resource.
    @Test
    public void idsOfRJavaNameTheirResources() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        Matcher entry = Pattern.compile("<public type=\"(\\w+)\" name=\"([\\w.]+)\"")
                .matcher(new String(Files.readAllBytes(Paths.get("src/main/res/values/public.xml")), "UTF-8"));
        int count = 0;
        while (entry.find()) {
            String type = entry.group(1), name = entry.group(2);
            // Reflection on the nested class R$type finds the id field; a missing class or field
            // throws and fails the test.
            int id = Class.forName(R.class.getName() + "$" + type).getField(name.replace('.', '_')).getInt(null);
            assertEquals(type + "/" + name, name, resources.getResourceEntryName(id));
            assertEquals(type + "/" + name, type, resources.getResourceTypeName(id));
            count++;
        }
        // The count guards against a pattern that matches too few entries, which would pass with
        // nothing checked.
        assertEquals(140, count);
    }
}
