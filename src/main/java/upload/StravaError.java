package upload;

/**
 * Strava's answer to an upload: its status, and the error when the upload failed
 */
public class StravaError {

    public String status;

    public String error;
}
