/*
 * Checked exception that only passes its message to Exception.
 */
package tartarus.punishments.libs.sqlite;

public class FileException extends Exception {
    public FileException(String message) {
        super(message);
    }
}
