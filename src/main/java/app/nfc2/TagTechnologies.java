/*
 * Reports whether any entry in the tag's technology list matches the given name, ignoring case.
 */
package app.nfc2;

import android.nfc.Tag;

public abstract class TagTechnologies {

    public static boolean hasTech(final Tag tag, final String techString) {
        for (String tech : tag.getTechList()) {
            if (tech.equalsIgnoreCase(techString)) {
                return true;
            }
        }

        return false;
    }
}
