package app.listener;

import java.io.File;

/**
 * follows a backup of the session database
 */
public interface BackupListener {

    void onStart();

    void onBackupFinished(boolean success, File backupFile);
}
