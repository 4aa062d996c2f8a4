/*
 * Sends one Upload to the call-collector URL on an upload pool thread, first waiting for OAuth
 * when that is required. run marks BaseModel activity as needed, runs startUpload, then
 * unregisters its OAuth listener and clears the flag. startUpload sends at once when OAuth is off
 * or the access token is valid. Otherwise it blocks in waitForOauth until this object's listener
 * receives canProceed or shouldStop, and only canProceed restarts startUpload. uploadData builds
 * the body with Upload.getJSONData and streams it in chunks while broadcasting progress. It then
 * reads the response, checks its OAuth status, hands it to CallCollectorActionRunnable and reports
 * the outcome through UploadHandler.
 */
package com.elrerel.upload;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.CallCollectorActionRunnable;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.OAuthListener;
import com.elrerel.oAuth.OAuthHandler;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadRunnable implements Runnable
{
    private final Object waitObject = new Object();
    private Upload upload;
    private OAuthHandler oAuthHandler;
    /**
     * Holds the result of the last OAuth signal and is read by waitForOauth after it wakes.
     */
    private boolean canProceed;
    /**
     * Records a signal that arrives before waitForOauth starts waiting, so the wait is skipped
     * instead of missing the notify; it is cleared after each wait.
     */
    private boolean wakeUpCalled;

    private OAuthListener oAuthListener = new OAuthListener()
    {
        @Override
        public void canProceed()
        {
            // Set under the wait lock, so waitForOauth cannot clear it before it waits.
            synchronized (waitObject)
            {
                canProceed = true;
                wakeUpOAuth();
            }
        }

        @Override
        public void shouldStop()
        {
            synchronized (waitObject)
            {
                canProceed = false;
                wakeUpOAuth();
            }
        }

        @Override
        public void shouldForceLogout()
        {

        }
    };

    /**
     * The listener is registered when UploadHandler submits the task, so OAuth signals that arrive
     * while the task is still queued are already recorded.
     */
    public UploadRunnable(Upload upload)
    {
        this.upload = upload;

        oAuthHandler = Factory.getoAuthHandler();
        oAuthHandler.addOAuthListener(oAuthListener);
    }

    @Override
    public void run()
    {
        BaseModel.setActivityStillNeeded(true);
        startUpload();
        // Any restart of startUpload through waitForOauth runs inside this call, so all attempts
        // have finished before upload is cleared.
        upload = null;

        if (oAuthHandler != null)
        {
            oAuthHandler.removeOAuthListener(oAuthListener);
        }
        oAuthHandler = null;
        // Dropping the listener makes this runnable single-use.
        oAuthListener = null;
        BaseModel.setActivityStillNeeded(false);
    }

    private void startUpload()
    {
        // With no OAuth handler, only an upload that does not use OAuth is sent; an OAuth upload
        // ends here without any status broadcast.
        if (oAuthHandler != null)
        {

            if (upload.isUseingOAuth())
            {
                if (oAuthHandler.isAccessTokenValid())
                {
                    uploadData();
                }
                else
                {
                    waitForOauth();
                }
            }
            else
            {
                uploadData();
            }

        }
        else if (!upload.isUseingOAuth())
        {
            uploadData();
        }
    }

    private void uploadData()
    {
        if (upload != null)
        {
            upload.setup();
            // success: whether the outcome gets reported; goodData: the reported outcome
            boolean success = true;
            // When setup fails, success stays true, so the upload, which setup marked successful,
            // is still broadcast and removed from the handler's list.
            if (upload.isSetupSuccesful())
            {
                boolean goodData = true;
                boolean requestSent = false;
                success = false;
                try
                {
                    String data = upload.getJSONData();
                    // Replaces the file length with the body length in chars, while listeners are
                    // told the UTF-8 byte count; the two differ for non-ASCII text, since "é" is
                    // one char but two bytes.
                    upload.setFileSize(data.length());
                    byte[] byteData = data.getBytes("UTF-8");
                    int fileSize = byteData.length;
                    UploadHandler.broadcastUploadListenerTotalUploadSize(upload, fileSize);
                    InputStream inputStream = new ByteArrayInputStream(byteData);
                    System.gc();
                    URL url = new URL(DefaultValues.BASE_URL_CALL_COLLECTOR);
                    URLConnection connection = url.openConnection();

                    connection.setDoInput(true);
                    connection.setDoOutput(false);
                    connection.setUseCaches(false);
                    // Fixed-length streaming requires exactly fileSize bytes to be written to the
                    // body.
                    if (connection instanceof HttpsURLConnection)
                    {
                        ((HttpsURLConnection) connection).setRequestMethod("GET");
                        ((HttpsURLConnection) connection).setFixedLengthStreamingMode(fileSize);
                    }
                    else if (connection instanceof HttpURLConnection)
                    {
                        ((HttpURLConnection) connection).setRequestMethod("GET");
                        ((HttpURLConnection) connection).setFixedLengthStreamingMode(fileSize);
                    }
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Content-Type", "application/json");
                    // getOutputStream opens the connection; a refused connection throws
                    // ConnectException here, and the outer handler passes the call to
                    // CallCollector.noInternetConnection.
                    DataOutputStream request = new DataOutputStream(connection.getOutputStream());
                    int maximumAvailable = inputStream.available();
                    byte[] buffer = new byte[Math.min(maximumAvailable, 1024)];
                    int bytesRead = inputStream.read(buffer, 0, buffer.length);
                    // The source is a ByteArrayInputStream, so each read fills the whole buffer
                    // and bytesRead equals buffer.length. Example: a 2500-byte body is written as
                    // 1024, 1024 and 452 bytes with three progress broadcasts, and then a read
                    // that returns no bytes ends the loop.
                    while (bytesRead > 0)
                    {
                        try
                        {
                            request.write(buffer, 0, buffer.length);
                            upload.addAlreadyUploaded(bytesRead);
                            UploadHandler.broadcastUploadListenerProgress(upload, bytesRead);
                        }
                        catch (OutOfMemoryError e)
                        {
                            e.printStackTrace();
                            goodData = false;
                            success = true;
                        }
                        catch (ConnectException e)
                        {
                            e.printStackTrace();
                            // The remaining size is the number of body bytes not yet read from the
                            // buffer stream, and it is later passed to uploadFailure.
                            upload.setRemainingUploadSize(inputStream.available());
                            CallCollector.noInternetConnection(this.upload.getAction(), this.upload.getData());

                            goodData = false;
                            success = true;
                            break;
                        }
                        catch (SocketException e)
                        {
                            e.printStackTrace();
                            upload.setRemainingUploadSize(inputStream.available());
                            goodData = false;
                            success = true;
                            break;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            upload.setRemainingUploadSize(inputStream.available());
                            goodData = false;
                            success = true;
                            break;
                        }

                        maximumAvailable = inputStream.available();
                        buffer = new byte[Math.min(maximumAvailable, 1024)];
                        bytesRead = inputStream.read(buffer, 0, buffer.length);
                    }

                    if (goodData)
                    {
                        goodData = true;
                        requestSent = true;
                        inputStream.close();
                        request.flush();
                        boolean responseFailed = false;


                        // This first getInputStream sends the request. An EOFException, or the
                        // FileNotFoundException that HttpURLConnection throws for a missing
                        // resource, ends the upload as failed with nothing remaining.
                        try
                        {
                            connection.getInputStream();
                        }
                        catch (EOFException eofException)
                        {
                            eofException.printStackTrace();
                            upload.setRemainingUploadSize(0);
                            responseFailed = true;
                            goodData = false;
                            success = true;
                        }
                        catch (FileNotFoundException fileNotFoundException)
                        {
                            fileNotFoundException.printStackTrace();
                            upload.setRemainingUploadSize(0);
                            responseFailed = true;
                            goodData = false;
                            success = true;
                        }
                        if (!responseFailed)
                        {
                            InputStream response = connection.getInputStream();
                            ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
                            int byteRead;

                            while ((byteRead = response.read()) != -1)
                            {
                                // The bytes are decoded as UTF-8 once all have been read.
                                responseBytes.write(byteRead);
                            }

                            response.close();
                            String responseString = responseBytes.toString("UTF-8");
                            SchoolpraatBloggerModel.logCallCollector(responseString);

                            request.close();
                            JSONObject receivedJson = null;
                            try
                            {
                                receivedJson = new JSONObject(responseString);
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                receivedJson = null;
                                goodData = false;
                            }
                            if (oAuthHandler != null)
                            {
                                // An OAuth upload that fails the check waits for OAuth and then
                                // leaves success false, so this attempt reports nothing; the
                                // restarted attempt reports instead. All other combinations report
                                // the outcome. With no handler, an OAuth upload leaves success
                                // false and is never reported.
                                if (!oAuthHandler.checkOAuthStatusInResponse(receivedJson))
                                {
                                    if (upload.isUseingOAuth())
                                    {
                                        waitForOauth();
                                        success = false;
                                    }
                                    else
                                    {
                                        success = true;
                                    }
                                }
                                else
                                {
                                    success = true;
                                }
                            }
                            else if (!upload.isUseingOAuth())
                            {
                                success = true;
                            }

                            // This also runs when JSON parsing failed, so parseReceivedData
                            // receives the raw string in that case.
                            if (success)
                            {
                                new CallCollectorActionRunnable(null).parseReceivedData(responseString);
                            }
                        }
                    }
                }
                catch (ConnectException e)
                {
                    e.printStackTrace();
                    CallCollector.noInternetConnection(this.upload.getAction(), this.upload.getData());
                    goodData = false;
                    success = true;
                }
                catch (SocketException e)
                {
                    // After the body was fully sent nothing remains; an earlier failure keeps
                    // whatever remaining size was already set.
                    if (requestSent)
                    {
                        upload.setRemainingUploadSize(0);
                    }
                    e.printStackTrace();
                    goodData = false;
                    success = true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    goodData = false;
                    success = true;
                }

                // success means the outcome is final and goodData tells which way it went;
                // listeners then receive uploadSuccesful or uploadFailure accordingly.
                if (success)
                {
                    upload.setSuccessful(goodData);
                }
            }
            if (success)
            {
                // Besides notifying listeners, this removes the upload from UploadHandler's list.
                UploadHandler.broadcastUploadListenerStatus(upload);
            }
        }
    }

    private void waitForOauth()
    {
        synchronized (waitObject)
        {
            try
            {
                // When a signal has already arrived, the wait is skipped and the canProceed value
                // set by that signal is kept; otherwise canProceed is cleared and the thread
                // waits.
                if (!wakeUpCalled)
                {
                    canProceed = false;
                    waitObject.wait();
                }

                // Consumes the signal, so the next call to waitForOauth waits again.
                wakeUpCalled = false;

            }
            catch (InterruptedException e)
            {
                // An interrupt leaves canProceed false unless a signal set it, in which case the
                // upload ends without a restart or a report.
                e.printStackTrace();
            }
        }

        // Only a canProceed signal starts another attempt; after shouldStop the upload ends here
        // with no status broadcast.
        if (canProceed)
        {
            startUpload();
        }
    }

    private void wakeUpOAuth()
    {
        synchronized (waitObject)
        {
            wakeUpCalled = true;
            // notify is enough because only this runnable's own thread waits on waitObject.
            waitObject.notify();
        }
    }
}
