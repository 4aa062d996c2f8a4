package com.elrerel.listeners;

import com.elrerel.download.Download;

/** Download listener */
public interface DownloadListener {
    /** Er wordt een nieuwe download geregistreerd */
    void fileRegisterdToBeDownloaded(Download downloaded);

    /** De progress geven */
    void downloadProgress(Download downloaded, int progress);

    /** De file is download, doe hier je logica hiervan */
    boolean fileDownloaded(Download downloaded);

    /** De download van de file is mislukt */
    void fileDownloadFailed(Download downloaded);

    /**
     * De file is gedownload maar was al afgehandeld
     */
    void fileDownloadedButAlreadyHandled(Download downloaded);
}
