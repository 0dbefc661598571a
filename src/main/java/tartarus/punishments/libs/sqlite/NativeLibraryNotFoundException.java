/*
 * Checked exception that only passes its message to Exception.
 */
package tartarus.punishments.libs.sqlite;

public class NativeLibraryNotFoundException extends Exception {
    public NativeLibraryNotFoundException(String message) {
        super(message);
    }
}
