/*
 * Sends one request per openConnection call and saves or reports the reply. openConnection sets
 * timeouts and the NetWorkSettingInfoManager headers; an overload or getResponseCode then sends
 * through send, which writes the body in BLOCK-aligned pieces and records the response code, and
 * receive streams the reply body into a file. mSent allows only one send per connection, and
 * mResponseCode starts as INTERNET_CONNECTION_FAIL, so any step failing before the server answers
 * leaves that code.
 */
package com.sohu.inputmethod.settings.internet;

import android.content.Context;

import com.sohu.inputmethod.internet.NetWorkSettingInfoManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Map;

/**
 * HTTP layer of InternetConnection: one request at a time, progress reported every BLOCK bytes.
 * cancelDownload and interruptUpload may come from other threads.
 */
public class HttpClients {
    // divides the 102400-byte steps of the progress dialogs
    private static final int BLOCK = 10240;

    private Context mCtx;

    private String mURL;

    private HttpURLConnection mConn;

    private boolean mSent;

    private int mResponseCode;

    /**
     * volatile so that a flag set on another thread is seen by the loops in send and receive
     * between blocks.
     */
    private volatile boolean mCanceled;

    private volatile boolean mInterrupted;

    /**
     * Told about every block receive writes, whichever receive method was used.
     */
    private ArrayList<SizeListener> mSizeListeners = new ArrayList<SizeListener>();

    private UploadListener mUploadListener;

    private Interfaces.TransferListener mDownloadListener;

    public HttpClients(Context context) {
        mCtx = context;
    }

    public void addSizeListener(SizeListener l) {
        mSizeListeners.add(l);
    }

    public void setUploadListener(UploadListener l) {
        mUploadListener = l;
    }

    public void setDownloadListener(Interfaces.TransferListener l) {
        mDownloadListener = l;
    }

    public void setURL(String url) {
        mURL = url;
    }

    /** Opens a request with the common headers; it is sent by postRequest or getResponseCode. */
    public void openConnection() {
        // Resetting these lets the new connection be sent once and makes failure the result until
        // the server answers.
        mSent = false;
        mResponseCode = InternetConnection.INTERNET_CONNECTION_FAIL;
        try {
            mConn = (HttpURLConnection) new URL(mURL).openConnection();
            mConn.setConnectTimeout(NetWorkSettingInfoManager.TIMEOUT);
            mConn.setReadTimeout(NetWorkSettingInfoManager.TIMEOUT);
            for (Map.Entry<String, String> e : NetWorkSettingInfoManager.getInstance(mCtx)
                    .getHeaders().entrySet()) {
                mConn.setRequestProperty(e.getKey(), e.getValue());
            }
        } catch (IOException e) {
            // A null connection makes send return at once, so getResponseCode reports
            // INTERNET_CONNECTION_FAIL.
            mConn = null;
        }
    }

    /** Posts the fields as a form; the headers are made first, as they fill in the user fields. */
    public void openConnection(Map<String, String> fields) {
        openConnection();
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : fields.entrySet()) {
                // Pairs follow the map's iteration order, and a null value sends an empty one:
                // {"a"="x y", "b"=null} becomes "a=x+y&b=".
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(e.getValue() == null ? "" : URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            // openConnection may have left mConn null; postRequest then sends nothing either.
            if (mConn != null) {
                mConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            postRequest(form.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            mConn = null;
        }
    }

    public void openConnection(String body) {
        openConnection();
        // No content type is set here, unlike the form overload.
        postRequest(body.getBytes(StandardCharsets.UTF_8));
    }

    /** Uploads the file from the dictoffset header's offset on; a null file posts an empty body. */
    public void openConnection(File file) {
        openConnection();
        if (file == null) {
            // An empty array still makes a request with an output body, just with nothing written
            // to it.
            postRequest(new byte[0]);
            return;
        }
        try {
            // The header is read back from the request, so the value came from
            // DictInfo.getDictStartOffset; a missing or empty one uploads the whole file.
            String start = mConn == null ? null : mConn.getRequestProperty("dictoffset");
            int offset = start == null || start.length() == 0 ? 0 : Integer.parseInt(start);
            FileInputStream fis = new FileInputStream(file);
            // A 50000-byte file at offset 20000 gives a 30000-byte array, sent with offset 20000
            // and total 50000, so progress counts from 20000 toward 50000.
            byte[] data = new byte[(int) file.length() - offset];
            fis.skip(offset);
            readBlock(fis, data);
            fis.close();
            send(data, offset, (int) file.length());
        } catch (IOException e) {
            mConn = null;
        }
    }

    public void postRequest(byte[] body) {
        // A null body has a total of 0 and makes send skip writing.
        send(body, 0, body == null ? 0 : body.length);
    }

    private void send(byte[] body, int offset, int total) {
        // Also catches a connection openConnection could not create.
        if (mConn == null || mSent) {
            return;
        }
        mSent = true;
        try {
            if (body != null) {
                mConn.setDoOutput(true);
                // Chunked mode lets the body go out without its length being declared beforehand.
                mConn.setChunkedStreamingMode(BLOCK);
                OutputStream os = mConn.getOutputStream();
                if (mUploadListener != null) mUploadListener.onStartUpload(total);
                int sent = 0;
                // an interrupted upload ends the body early and the server keeps what arrived
                while (sent < body.length && !mInterrupted && !mCanceled) {
                    // Each piece ends on a BLOCK boundary of the whole file: with offset 15000,
                    // 15000 % 10240 = 4760, so the first piece is 5480 bytes, reaching 20480, and
                    // later ones are 10240.
                    int n = Math.min(BLOCK - (offset + sent) % BLOCK, body.length - sent);
                    os.write(body, sent, n);
                    sent += n;
                    if (mUploadListener != null) mUploadListener.onUpload(offset + sent, total);
                }
                os.close();
                if (mUploadListener != null) mUploadListener.onFinishUpload(offset + sent, total);
            }
            // For a request without body this is what actually sends it; the server's HTTP status
            // then replaces the failure code.
            mResponseCode = mConn.getResponseCode();
        } catch (IOException e) {
            mResponseCode = InternetConnection.INTERNET_CONNECTION_FAIL;
        }
        // Cancel overrides both a status and a failure code, so callers can tell a user cancel
        // from a network error.
        if (mCanceled) {
            mResponseCode = InternetConnection.INTERNET_CONNECTION_CANCELED;
        }
    }

    public int getResponseCode() {
        if (!mSent) {
            // A connection never posted goes out without a body.
            postRequest(null);
        }
        return mResponseCode;
    }

    public boolean isValidResponse() {
        String type = mConn == null ? null : mConn.getContentType();
        // No connection or no content type gives false; any type containing xml, such as
        // "text/xml; charset=utf-8", passes.
        return type != null && type.contains("xml");
    }

    public void receiveXMLFile(String path) {
        // No progress listener here, but size listeners are still told about each block.
        receive(path, null);
    }

    public void downloadFile(String localPath) {
        receive(localPath, mDownloadListener);
    }

    private void receive(String path, Interfaces.TransferListener l) {
        // Also sends the request if that has not happened yet; any status other than 200,
        // including the failure and cancel codes, writes no file.
        if (getResponseCode() != 200) {
            return;
        }
        // HttpURLConnection gives -1 when the length is unknown, and listeners receive that value
        // as is.
        int total = mConn.getContentLength();
        int done = 0;
        try {
            InputStream is = mConn.getInputStream();
            OutputStream os = new FileOutputStream(path);
            if (l != null) l.onStartTransfer(total);
            byte[] buf = new byte[BLOCK];
            int n;
            // readBlock fills the whole buffer except at end of stream, so progress rises in steps
            // of 10240 and the loop ends when it returns 0.
            while (!mCanceled && (n = readBlock(is, buf)) > 0) {
                os.write(buf, 0, n);
                done += n;
                if (l != null) l.onTransfer(done, total);
                for (SizeListener s : mSizeListeners) {
                    s.onSizeChanged(new SizeEvent(this, done, total));
                }
            }
            os.close();
            is.close();
        } catch (IOException e) {
            mResponseCode = InternetConnection.INTERNET_CONNECTION_FAIL;
        }
        if (mCanceled) {
            mResponseCode = InternetConnection.INTERNET_CONNECTION_CANCELED;
        }
        // Called also after a failure or a cancel, with the bytes written so far.
        if (l != null) l.onFinishTransfer(done, total);
    }

    /**
     * A single read may return fewer bytes than asked, so reading repeats until the buffer is full
     * or the stream ends; a result below buf.length means end of stream, and 0 means it had ended
     * already.
     */
    private static int readBlock(InputStream is, byte[] buf) throws IOException {
        int n = 0;
        int r;
        while (n < buf.length && (r = is.read(buf, n, buf.length - n)) != -1) {
            n += r;
        }
        return n;
    }

    public void cancelDownload() {
        mCanceled = true;
        // Disconnecting makes a blocked read or write throw; send or receive then record the
        // failure, and the set flag turns it into INTERNET_CONNECTION_CANCELED.
        disConnect();
    }

    public void interruptUpload() {
        // Does not disconnect: send stops at the next block boundary, closes the body and still
        // reads the server's status.
        mInterrupted = true;
    }

    public void disConnect() {
        // Copied into a local, so the check and the call use the same object even if another
        // thread replaces mConn in between.
        HttpURLConnection conn = mConn;
        if (conn != null) {
            conn.disconnect();
        }
    }

    /**
     * Carries bytes received so far and the content length, which is -1 when the server gave none.
     */
    public static class SizeEvent extends EventObject {
        private int mSize;

        private int mTotalSize;

        public SizeEvent(Object source, int size, int totalSize) {
            super(source);
            mSize = size;
            mTotalSize = totalSize;
        }

        public int getSize() {
            return mSize;
        }

        public int getTotalSize() {
            return mTotalSize;
        }
    }

    public interface SizeListener extends EventListener {
        void onSizeChanged(SizeEvent s);
    }

    public interface UploadListener {
        /**
         * Sizes include the start offset, so a resumed upload reports its position in the whole
         * file.
         */
        void onStartUpload(int totalSize);

        void onUpload(int uploadSize, int totalSize);

        void onFinishUpload(int uploadSize, int totalSize);
    }

    public interface Interfaces {
        interface TransferListener {
            void onStart();

            void onFinish(int result);

            void onStartTransfer(int totalSize);

            void onTransfer(int size, int totalSize);

            void onFinishTransfer(int size, int totalSize);
        }
    }
}
