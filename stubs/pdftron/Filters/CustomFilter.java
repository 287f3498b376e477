/*
 * Stand-in for the PDF SDK (pdftron.*), which no registry serves: the abstract base of a filter
 * whose reads, seeks and writes are done by the subclass on the user object it was made with.
 */
package pdftron.Filters;

import pdftron.Common.PDFNetException;

public abstract class CustomFilter {

    private final int mode;
    private final Object userObject;

    public CustomFilter(int mode, Object userObject) throws PDFNetException {
        this.mode = mode;
        this.userObject = userObject;
    }

    public abstract long onRead(byte[] buf, Object userObject);

    public abstract long onSeek(long offset, int origin, Object userObject);

    public abstract long onTell(Object userObject);

    public abstract long onFlush(Object userObject);

    public abstract long onWrite(byte[] buf, Object userObject);
}
