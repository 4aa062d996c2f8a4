package com.elrerel.listeners;

import com.elrerel.upload.Upload;

/** Upload listener */
public interface UploadListener {
    /** Er wordt een nieuwe upload geregistreerd */
    void fileRegisterdToBeUploaded(Upload upload);

    /** De upload gaat beginnen, met het totaal aantal te uploaden bytes */
    void uploadAboutToBegin(Upload upload, int totalBytes);

    /** De progress geven, in geuploade bytes */
    void uploadProgress(Upload upload, int uploadedBytes);

    /** De upload is gelukt */
    void uploadSuccesful(Upload upload);

    /** De upload is mislukt, met de nog te uploaden grootte */
    void uploadFailure(Upload upload, float remainingUploadSize);
}
