package Helpers;

/**
 * What the update description on the server says: the update status (0 offers the update, 1 installs
 * it at once), the server path of the new program file, and whether its version is newer than the
 * running program's.
 */
public class UpdateFileDescription {
    private final int status;
    private final String filePath;
    private final boolean newUpdate;

    public UpdateFileDescription(int status, String filePath, boolean newUpdate) {
        this.status = status;
        this.filePath = filePath;
        this.newUpdate = newUpdate;
    }

    public int getStatus() {
        return status;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isNewUpdate() {
        return newUpdate;
    }
}
