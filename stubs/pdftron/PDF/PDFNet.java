/*
 * Stand-in for the PDF SDK (pdftron.*), which no registry serves: the library set-up. The licence
 * check stays in force: initialize refuses every key. The cache and font settings are kept.
 */
package pdftron.PDF;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import pdftron.Common.PDFNetException;

/**
 * The setters only store values in static fields under the class lock, and nothing in this stub
 * reads them.
 */
public class PDFNet {

    private static long viewerCacheSize;
    private static boolean viewerCacheOnDisk;
    private static boolean diskCachingEnabled = true;
    private static final Map<String, String> fontSubst = new LinkedHashMap<String, String>();

    private PDFNet() {}

    public static void initialize(Context context, int resourceId, String licenseKey) throws PDFNetException {
        throw new PDFNetException("Licence key refused: " + licenseKey);
    }

    public static synchronized void setViewerCache(long maxCacheSize, boolean onDisk) throws PDFNetException {
        viewerCacheSize = maxCacheSize;
        viewerCacheOnDisk = onDisk;
    }

    public static synchronized void setDefaultDiskCachingEnabled(boolean enabled) throws PDFNetException {
        diskCachingEnabled = enabled;
    }

    public static synchronized void addFontSubst(String fontName, String fontPath) throws PDFNetException {
        fontSubst.put(fontName, fontPath);
    }
}
