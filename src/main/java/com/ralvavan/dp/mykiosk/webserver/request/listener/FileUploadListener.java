package com.ralvavan.dp.mykiosk.webserver.request.listener;

/**
 * Hears of the uploads the web server receives. RequestPageHandler calls it on the HTTP handler
 * thread serving the upload.
 */
public interface FileUploadListener {

    /**
     * An upload starts.
     *
     * @param fileId   The upload's id.
     * @param fileName The name the file gets in the working folder ("mykiosk_uploaded_" + its name).
     */
    public void onFileUploadStarted(long fileId, String fileName);

    /**
     * The upload's progress changed.
     *
     * @param fileId  The upload's id.
     * @param percent A whole percent, 0 to 100.
     */
    public void onFileUploadProgressChanged(long fileId, float percent);

    /**
     * The file was written to the working folder.
     *
     * @param fileId   The upload's id.
     * @param fileName The file's name.
     * @param filePath The file's path.
     */
    public void onFileUploadFinishedWithSuccess(long fileId, String fileName, String filePath);

    /**
     * The upload failed.
     *
     * @param fileId   The upload's id.
     * @param fileName The file's name.
     */
    public void onFileUploadFailed(long fileId, String fileName);
}
