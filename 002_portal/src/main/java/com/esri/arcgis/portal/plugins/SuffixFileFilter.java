/*
 * Accepts a file when its name ends with one fixed suffix, which is built once when the class
 * loads by running a string constant through decode. UninstallPlugin passes an instance to
 * FileUtil.findFiles to choose which runtime files to delete.
 */
package com.esri.arcgis.portal.plugins;

import java.io.File;
import java.io.FileFilter;

class SuffixFileFilter
        implements FileFilter
{
    /**
     * This is the plugin that created the filter; accept never reads it.
     */
    final UninstallPlugin owner;

    private static final String suffix = decode("");

    /** Reverses the XOR encoding of the string constant. */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // The key repeats every five characters by position, so position 7 uses the same key
            // as position 2.
            switch (index % 5) {
                case 0:
                    key = 119;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    SuffixFileFilter(UninstallPlugin plugin)
    {
        this.owner = plugin;
    }

    public boolean accept(File file)
    {
        return file.getName().endsWith(suffix);
    }
}
