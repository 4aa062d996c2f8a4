/*
 * Performs one download on a pool thread. It POSTs the download's JSON to the call-collector URL,
 * spools the whole response into a temporary file while reporting progress, then walks it with a
 * streaming Jackson parser. The parser picks out the OAuth fields, the per-action status under
 * notificationsOrErrors and the action's own block, whose base64 data field is decoded into a
 * second temporary file. That file is checked against the SHA-1 checksum from the response and
 * renamed to the target path. When OAuth is in use and the token is invalid or the response
 * reports a bad OAuth status, the thread blocks on waitObject until this runnable's own listener
 * signals it, then starts over or gives up; results go back through DownloadHandler.
 */
package com.elrerel.download;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.OAuthListener;
import com.elrerel.oAuth.OAuthHandler;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class DownloadRunnable implements Runnable {
    /**
     * Guards canProceed and wakeUpCalled; the pool thread waits on it and the OAuth callbacks
     * notify it.
     */
    private final Object waitObject = new Object();
    private Download download;
    private boolean canProceed;
    /**
     * Records a wake-up that came while nobody was waiting, so a signal sent before waitForOauth
     * takes the lock is not lost.
     */
    private boolean wakeUpCalled;
    private OAuthHandler oAuthHandler;
    private OAuthListener oAuthListener = new OAuthListener() {
        @Override
        public void canProceed() {
            // The flag is set under the wait lock, so waitForOauth cannot clear it before it waits.
            synchronized (waitObject) {
                canProceed = true;
                wakeUpOAuth();
            }
        }
        // With canProceed false, waitForOauth returns without a retry, so the download is neither
        // sent again nor reported.
        @Override
        public void shouldStop() {
            synchronized (waitObject) {
                canProceed = false;
                wakeUpOAuth();
            }
        }
        @Override
        public void shouldForceLogout() {
        }
    };
    private JSONObject actionJSON;
    private JSONObject downloadJSON;
    private JSONObject oAuthJSON;

    private File downloadedFile;

    /**
     * Registering at construction, on the caller's thread, lets OAuth signals that arrive before
     * the task runs still set the flags.
     */
    public DownloadRunnable(final Download download){
        this.download = download;
        this.oAuthHandler = Factory.getoAuthHandler();
        this.oAuthHandler.addOAuthListener(oAuthListener);
    }

    @Override
    public void run() {
        // Set for the whole attempt, including retries, and cleared after cleanup whether or not
        // startDownload threw an Exception.
        SchoolpraatBloggerModel.setActivityStillNeeded(true);
        try {
            startDownload();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached once the attempt and any nested retries are over, so the listener can be removed
        // here.
        download = null;
        if(oAuthHandler != null){
            oAuthHandler.removeOAuthListener(oAuthListener);
        }
        //set variables to null
        oAuthHandler = null;
        oAuthListener = null;
        actionJSON = null;
        downloadJSON = null;
        oAuthJSON = null;
        downloadedFile = null;

        SchoolpraatBloggerModel.setActivityStillNeeded(false);
    }

    private void downloadData() {
        // false when the result must not be reported, e.g. while waiting for OAuth
        boolean finished = true;
        // Becomes true only when the OAuth check, checksum match and rename all succeed; an
        // exception leaves finished true, so a network error is reported as a failure and the
        // download leaves the queue.
        boolean retrievedCorrectData = false;

        URLConnection connection = null;
        try {
            //Create connection
            URL url = new URL(DefaultValues.BASE_URL_CALL_COLLECTOR);

            connection = url.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // Either branch sets POST, since an HttpsURLConnection is also an HttpURLConnection;
            // other connection types keep their default method.
            if(connection instanceof HttpsURLConnection){
                ((HttpURLConnection) connection).setRequestMethod("POST");
            } else if(connection instanceof HttpURLConnection){
                ((HttpURLConnection) connection).setRequestMethod("POST");
            }
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "application/json");

            final OutputStream out = connection.getOutputStream();

            out.write(download.getJSON());
            out.flush();
            out.close();

            final InputStream in = connection.getInputStream();
            // Content-Length, or when that is -1 or 0 the fallback header, which defaults to 0;
            // only a negative header value skips parsing, and the download is then reported as
            // failed.
            int fileSize = connection.getContentLength();
            if(fileSize <= 0){
                fileSize = connection.getHeaderFieldInt("FrisBEE-Content-Lengte-Fallback", 0);
            }
            if(fileSize >= 0) {
                download.setFileSize(fileSize);
                // readServerData returns null only after an OutOfMemoryError; finished is then
                // false and nothing is reported.
                final JsonParser parser = readServerData(in);
                if(parser != null){
                    parseJSONs(parser);
                    boolean OAuthStatusOk;
                    if(download.isUseingOAuth()) {
                        if(oAuthHandler != null) {
                            OAuthStatusOk = oAuthHandler.checkOAuthStatusInResponse(oAuthJSON);
                            if (!OAuthStatusOk) {
                                // waitForOauth may rerun startDownload and so a full second
                                // downloadData that reports on its own; this call ends with
                                // finished false, so the download is not reported twice.
                                waitForOauth();
                            }
                        } else {
                            OAuthStatusOk = false;
                        }
                    } else {
                        OAuthStatusOk = true;
                    }
                    //check if the downloaded data is ok can be used
                    if(OAuthStatusOk) {
                        // A failed rename counts as a mismatch, so the temp file is deleted below
                        // instead of being left behind.
                        boolean checksumMatch = SchoolpraatBloggerModel.isFileSha1Match(downloadedFile, JSON.getStringFromJSONObject(downloadJSON, "checksum"));
                        if(checksumMatch) {
                            //rename the file to correct name and extension
                            final File newFile = new File(download.getFileNameAndDirectory());
                            if (!downloadedFile.renameTo(newFile)) {
                                checksumMatch = false;
                            }
                        }
                        retrievedCorrectData = checksumMatch;
                    }
                    finished = OAuthStatusOk;
                } else {
                    finished = false;
                }
            }
        } catch (final MalformedURLException e) {
            e.printStackTrace();
        } catch (final ProtocolException e) {
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                if(connection instanceof HttpsURLConnection){
                    ((HttpURLConnection) connection).disconnect();
                } else if(connection instanceof HttpURLConnection){
                    ((HttpURLConnection) connection).disconnect();
                }
            }
        }

        if(finished) {
            //delete downloaded data if the checksum failed
            if(!retrievedCorrectData){
                if(downloadedFile != null){
                    downloadedFile.delete();
                }
            }

            // A status listed for this action under notificationsOrErrors overrides success unless
            // it is the string ok; it is checked only when the data already passed.
            if(retrievedCorrectData && this.actionJSON != null && JSON.hasKey(this.actionJSON, download.getAction())) {
                retrievedCorrectData = JSON.getStringFromJSONObject(this.actionJSON, download.getAction()).equals("ok");
            }
            // Set before the broadcasts so listeners and the duplicate check see the result; a
            // failure gets both the failed and the downloaded broadcast, in that order.
            download.setGelukt(retrievedCorrectData);
            if(!retrievedCorrectData) {
                DownloadHandler.broadcastDownloadFailed(download);
            }
            DownloadHandler.broadcastDownloadedListenerEvent(download);
            DownloadHandler.downloadCompleted(download);
        }
    }

    private void parseJSONs(final JsonParser parser){
        if(parser != null){
            try {
                String currentName;
                // Walks the top-level fields of the root object, or stops at the end of the body.
                // Only the OAuth fields, notificationsOrErrors and the field named after the
                // action are kept.
                while (parser.nextToken() != JsonToken.END_OBJECT && parser.getCurrentToken() != null) {
                    currentName = parser.getCurrentName();
                    if(currentName != null) {
                        switch(currentName) {
                            case "OAuthId":
                            case "OAuthStatus":
                                if (oAuthJSON == null) {
                                    oAuthJSON = new JSONObject();
                                }
                                // Moves from the field name to its value, so getText returns the
                                // value.
                                parser.nextToken();
                                JSON.addObjectToJSONObject(this.oAuthJSON, currentName, parser.getText());
                                break;
                            case "notificationsOrErrors":
                                parseJSONCall(parser);
                                break;
                            default:
                                if (currentName.equals(download.getAction())) {
                                    parseJSONDownload(parser);
                                }
                                break;
                        }
                    }
                }
                parser.close();
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects an object; under the field named after the action, the text of each token up to the
     * end of its array is added to actionJSON under that name.
     */
    private void parseJSONCall(final JsonParser parser) {
        if(parser != null){
            try {
                // Replaces any actionJSON from an earlier notificationsOrErrors field.
                this.actionJSON = new JSONObject();
                while (parser.nextToken() != JsonToken.END_OBJECT && parser.getCurrentToken() != null) {
                    final String currentName = parser.getCurrentName();
                    if (currentName != null && currentName.equals(download.getAction())) {
                        while (parser.nextToken() != JsonToken.END_ARRAY && parser.getCurrentToken() != null) {
                            JSON.addObjectToJSONObject(this.actionJSON, currentName, parser.getText());
                        }
                    }
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void parseJSONDownload(final JsonParser parser) {
        if(parser != null) {
            try {
                this.downloadJSON = new JSONObject();
                // The action's value is read until the end of its array or of the body.
                while (parser.nextToken() != JsonToken.END_ARRAY && parser.getCurrentToken() != null) {
                    String currentName = parser.getCurrentName();
                    if (currentName != null) {
                        switch (currentName) {
                            case "data":
                                parser.nextToken();
                                // readBinaryValue decodes the base64 text straight into this
                                // file's stream; this file, not the spool file, is what gets
                                // checksummed and renamed.
                                downloadedFile = File.createTempFile("downloadRunnable", "");
                                final FileOutputStream output = new FileOutputStream(downloadedFile);
                                parser.readBinaryValue(output);
                                output.close();
                                break;
                            case "epoch":
                                parser.nextToken();
                                // An integer token is stored as is; text such as "42" becomes 42,
                                // and text that is not a whole number, such as "abc" or "1.5",
                                // stores 0.
                                if (parser.getCurrentToken().equals(JsonToken.VALUE_NUMBER_INT)) {
                                    JSON.addObjectToJSONObject(this.downloadJSON, currentName, parser.getIntValue());
                                } else {
                                    try {
                                        JSON.addObjectToJSONObject(this.downloadJSON, currentName, Integer.parseInt(parser.getValueAsString()));
                                    } catch (NumberFormatException e) {
                                        JSON.addObjectToJSONObject(this.downloadJSON, currentName, 0);
                                    }
                                }
                                break;
                            case "checksum":
                            case "extension":
                                parser.nextToken();
                                JSON.addObjectToJSONObject(this.downloadJSON, currentName, parser.getText());
                                break;
                        }
                    }
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the response completely into a local file before any parsing. An IOException
     * propagates to downloadData, which reports a failure. The local downloadedFile shadows the
     * field, so this spool file is never checked or renamed.
     */
    private JsonParser readServerData(final InputStream in) throws IOException {
        File downloadedFile = null;
        FileOutputStream output = null;
        try {
            downloadedFile = File.createTempFile("downloadRunnable", "");
            output = new FileOutputStream(downloadedFile);
            int numRead;
            byte[] chunk = new byte[8192];
            while ((numRead = in.read(chunk)) != -1) {
                output.write(chunk, 0, numRead);
                //send percentage download to listeners
                download.addAmountDownloadedSoFar(numRead);
                DownloadHandler.broadcastDownloadListenerProgress(download, numRead);
            }
            output.close();
            final JsonParser parser = new JsonFactory().createParser(downloadedFile);
            downloadedFile.delete();
            return parser;
        } catch(OutOfMemoryError error){
            error.printStackTrace();
        }  finally {
            // After a failed read the temp file is closed and deleted too.
            if (output != null) {
                output.close();
            }
            if (downloadedFile != null) {
                downloadedFile.delete();
            }
            if (in != null) {
                in.close();
            }
        }
        return null;
    }

    /**
     * With OAuth in use the request goes out only with a valid token, otherwise after a wake-up;
     * if OAuth is required but there is no handler, nothing is sent or reported.
     */
    private void startDownload(){
        if(oAuthHandler != null){
            if(download.isUseingOAuth()) {
                if (oAuthHandler.isAccessTokenValid()) {
                    downloadData();
                } else {
                    waitForOauth();
                }
            } else {
                downloadData();
            }
        } else if(!download.isUseingOAuth()){
            downloadData();
        }
    }

    /**
     * Waits only when no wake-up is pending. canProceed is reset before waiting so an old true
     * cannot cause a retry, and wakeUpCalled is cleared so the next wait blocks again. Each
     * allowed retry calls startDownload again on this thread, nesting one call deeper.
     */
    private void waitForOauth(){
        synchronized (waitObject) {
            try {
                if(!wakeUpCalled) {
                    canProceed = false;
                    waitObject.wait();
                }
                wakeUpCalled = false;
            } catch (InterruptedException e) {
                // An interrupt leaves canProceed false, so the download is dropped without a
                // report.
                e.printStackTrace();
            }
        }
        if(canProceed) {
            startDownload();
        }
    }

    /**
     * notify wakes the only thread that waits here, this runnable's own pool thread.
     */
    private void wakeUpOAuth() {
        synchronized (waitObject) {
            wakeUpCalled = true;
            waitObject.notify();
        }
    }
}
