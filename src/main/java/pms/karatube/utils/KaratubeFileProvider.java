/*
 * Subclasses the support FileProvider and adds no behaviour of its own.
 */
package pms.karatube.utils;

import android.support.v4.content.FileProvider;

public class KaratubeFileProvider extends FileProvider {
    public KaratubeFileProvider() {
    }
}
