/*
 * Runs as a thread task that POSTs a newline-separated payload to the card's url plus a script
 * path. The payload is the card's email, password, key and version number, followed by extraData.
 * When chunking is on, the payload is split into 1024-character pieces sent as separate requests.
 * Each request begins with the piece number, the piece count and a millisecond timestamp shared by
 * all pieces of the session. Progress goes to card.showProgress, and the outcome goes to
 * card.receiveHttpResponse: on success, the last piece's body and code; otherwise an error text
 * with code -1000.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/*
 * Posts the user's credentials and request data to the server, split into
 * several requests when chunking is enabled, and reports progress and the
 * response to the card.
 */
public final class ScoreUploader implements Runnable {
    /**
     * Built once in the constructor from card.url followed by the script argument.
     */
    private String requestUrl;
    
    //When set to false, the request is sent even if the email or password
    //is empty.
    public boolean requiresLogin = true;
    
    private String progressMessage;
    /**
     * Sent as the last part of the payload, after the version number line.
     */
    private String extraData;
    private MScoreCard card;
    
    //Set to stop the transfer.
    volatile boolean cancelled = false;
    
    //The number of characters sent per request when chunking is enabled.
    private int chunkSize = 1024;
    
    /**
     * card.url is read here, so a later change to it does not affect this uploader.
     */
    public ScoreUploader(MScoreCard card, String progressMessage,
            String script, String extraData) {
        requestUrl = card.url + script;
        this.progressMessage = progressMessage;
        this.card = card;
        this.extraData = extraData;
    }
    
    public final void run() {
        // Cleared at the start of each run so an instance can run again after a cancellation.
        cancelled = false;
        
        card.showProgress(progressMessage, 0);
        
        // On a device type above 0 with bbInternetConnection 0, an empty WAP gateway IP ends the
        // run with code -1000 before any connection opens.
        if(card.deviceType > 0 && card.bbInternetConnection == 0 &&
                card.WAPGatewayIP.length() <= 0) {
            card.receiveHttpResponse("Please enter the WAP gateway settings" +
                " on the Settings screen. You can find the correct settings" +
                " in the mScorecard User Guide at www.golfapp.example/download/.",
                    -1000);
            return;
        }
        
        //Only send when the email and password are given, unless no login
        //is required.
        if(("".equals(card.email) == false && "".equals(card.password) == false)
                || requiresLogin == false) {
            String requestString;
            // Each field sits on its own line; extraData is appended as is, with no trailing
            // newline.
            requestString = card.email + "\n" + card.password + "\n"
                + card.key + "\n" + card.versionNumber + "\n" +
                extraData;
            int responseCode = 0;
            String responseString = null;
            boolean errorOccured = false;
            // With chunking, integer division turns the length into the number of extra requests:
            // 2500 characters gives 2500 / 1024 = 2, so pieces 0, 1 and 2 are sent.
            int chunks = requestString.length();

            //Generate a unique ID for this session so the server can
            //identify it.
            long sessionID = System.currentTimeMillis();
            
            // Only card.chunk == 1 splits the payload; any other value sends everything in one
            // request.
            if(card.chunk == 1) //Break up the sending of data.
                chunks /= chunkSize; //Number of extra requests.
            else
                chunks = 0;

            int percent;
            HttpConnection con = null;
            InputStream in = null;
            for(int c = 0; c <= chunks; c++) {
                // Each request's share of 100 percent; with 3 requests it is 33, so piece 1
                // reports 36, 39 and so on, and ends at 66.
                percent = 100 / (chunks + 1);
                try {
                    if(cancelled)
                        throw new Exception();
                    card.showProgress(null,
                        (int)((c + 0.1) * percent));
                    
                    con = (HttpConnection)Connector.open(requestUrl);
                    
                    //Add the session data at the beginning of the request.
                    String sessionData = String.valueOf(c + 1) +
                        '\n' + String.valueOf(chunks + 1) + '\n' +
                        String.valueOf(sessionID) + '\n';
                    int size = 0;
                    // A full piece is 1024 characters plus the header; the last piece is the
                    // remainder, e.g. 2500 - 2 * 1024 = 452 plus the header length.
                    if(requestString.length() - (c * chunkSize) >= chunkSize &&
                            chunks != 0)
                        size = chunkSize + sessionData.length();
                    else
                        size = requestString.length() - (c * chunkSize) +
                                sessionData.length();
                    
                    con.setRequestMethod(HttpConnection.POST);
                    
                    con.setRequestProperty("Content-Type", "application/xml");
                    con.setRequestProperty("Content-Length", Integer.toString(size));

                    if(cancelled)
                        throw new Exception();
                    card.showProgress(null,
                        (int)((c + 0.2) * percent));
                    
                    OutputStream os = con.openOutputStream();
                    os.write(sessionData.getBytes());

                    //Send the data in chunks.
                    for(int i = c * chunkSize;i < ((c + 1) * chunkSize) || card.chunk == 0; i++) {
                        if(i < requestString.length())
                            os.write(requestString.charAt(i));
                        else
                            break;
                    }
                
                    card.showProgress(null,
                        (int)((c + 0.3) * percent));
                    
                    os.close();
                    
                    if(cancelled)
                        throw new Exception();
                    card.showProgress(null,
                        (int)((c + 0.4) * percent));
                    
                    in = con.openInputStream();
		
                    // The response code is read after the input stream is opened.
                    responseCode = con.getResponseCode();

                    if(cancelled)
                        throw new Exception();
                    card.showProgress(null,
                        (int)((c + 0.5) * percent));
                    
                    StringBuffer responseBuffer;
                    // getLength gives -1 when the length is unknown, so the buffer is presized
                    // only for a positive length.
                    long receiveLength = con.getLength();

                    if(receiveLength > 0) {
                        responseBuffer = new StringBuffer((int)receiveLength);
                    }
                    else
                        responseBuffer = new StringBuffer();
                    
                    if(cancelled)
                        throw new Exception();
                    card.showProgress(null,
                        (int)((c + 0.6) * percent));

                    //Read the response one byte at a time, skipping zero bytes.
                    int ch;
                    try {
                        // A read error ends the loop silently, keeping whatever was received.
                        while ((ch = in.read()) != -1) {
                            if(ch > 0)
                                responseBuffer.append((char)ch);
                        }
                    }
                    catch(Exception e) {}

                    card.showProgress(null,
                        (int)((c + 0.8) * percent));
                    
                    responseString = responseBuffer.toString();

                    if(cancelled)
                        throw new Exception();
                    card.showProgress(null,
                        (int)((c + 0.9) * percent));
                }
                catch(Exception e) {
                    // Any exception, including those thrown on cancellation, marks this piece as
                    // failed.
                    errorOccured = true;
                    e.getMessage();
                }
                try {
                    con.close();
                    in.close();
                }
                catch(Exception h) {}

                card.showProgress(null, (c + 1) * percent);
                
                // Checked before error reporting, so a cancelled transfer sends nothing to
                // receiveHttpResponse.
                if(cancelled)
                    break;

                // A failed piece stops the remaining ones; the message carries the last code,
                // which stays 0 if no response code was read, plus any body received.
                if(responseCode != 200 || errorOccured != false) {
                    String error = "Cannot connect to the server. " +
                        "Please check your connection settings. " +
                        "(error: "+responseCode+")\n";
                    
                    if(responseString != null)
                        error += responseString;
                    
                    card.receiveHttpResponse(error, -1000);
                    return;
                }
                else {
                    // Responses to earlier pieces are discarded; only the final piece's response
                    // is handed to the card.
                    if(c >= chunks) {
                        card.receiveHttpResponse(responseString, responseCode);
                    }
                }
            }
        }
        else
            card.receiveHttpResponse("100", 200);
    }
}
