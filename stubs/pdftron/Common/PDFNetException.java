/*
 * Stand-in for the PDF SDK (pdftron.*), which no registry serves: the checked exception its calls
 * throw. The stand-in classes wrap PDFBox failures in it.
 */
package pdftron.Common;

public class PDFNetException extends Exception {

    public PDFNetException(String message) {
        super(message);
    }

    public PDFNetException(String message, Throwable cause) {
        super(message, cause);
    }
}
