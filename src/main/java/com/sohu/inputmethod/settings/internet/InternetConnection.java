/*
 * Sends requests through one HttpClients instance to addresses taken from the network settings
 * manager. On a valid 200 reply it saves the XML to a temp file and parses it with a reused SAX
 * handler, whose element texts become the messages map. Each request raises mConnectFlag,
 * disConnect lowers it, and checkResponse reads it after the reply to report a cancel, then clears
 * it after a successful parse. Progress and word events reach registered listeners through
 * snapshot copies of the listener set. Each construction also bumps a counter in preferences.
 */
package com.sohu.inputmethod.settings.internet;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sohu.inputmethod.settings.SettingManager;
import com.sohu.inputmethod.sogoupad.R;

import java.io.File;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Internet connection. Return error code when do connect and upgrade action.
 * 
 */
public class InternetConnection {
    public InternetConnection(Context context, String receiveTempFilePath) {
        mContext = context;
        mHc = new HttpClients(mContext);
        mHandler = new XMLHandler(mCategory);
        mReceiveXMLTempFile = receiveTempFilePath;
        mDownloadListeners = new HashSet();
        // Each size change from HttpClients becomes a DownloadEvent with the same size and total.
        // Its source is this anonymous listener, not the InternetConnection.
        mHc.addSizeListener(new HttpClients.SizeListener() {
        	@Override
            public void onSizeChanged(HttpClients.SizeEvent s) {
                DownloadEvent de = new DownloadEvent(this);
                de.setSize(s.getSize());
                de.setTotalSize(s.getTotalSize());
                onDownload(de);
                LOGD("ssss");
                LOGD(String.valueOf(s.getSize()));
            }
        });
        
        // If the factory or parser cannot be created, mSaxparser stays null. The parse in
        // checkResponse then throws, that exception is caught, and the result is
        // INTERNET_CONNECTION_INVALID.
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                // keep the server's XML from pulling in external entities
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // the platform parser may not know these features
            }
            mSaxparser = factory.newSAXParser();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing counter reads as -1, so the first construction stores 0 and the second stores
        // 1. Only that second one sends the broadcast; later ones store 2, 3 and so on without it.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        int connectionCounts = preferences.getInt(context.getString(R.string.connection_counts), -1);
        connectionCounts++;
        if(connectionCounts == 1){
            Intent internet = new Intent(context,SoftwareStatistics.class);
            context.sendBroadcast(internet);
        }
        editor.putInt(context.getString(R.string.connection_counts), connectionCounts);
        editor.commit();
    }

    public boolean getConnectFlag() {
        return mConnectFlag;
    }
    
    /**
     * The set ignores duplicates, so adding the same listener twice still calls it once per event.
     */
    public void addDownloadListener(WordDownloadListener dl) {
        synchronized (mDownloadListeners) {
            mDownloadListeners.add(dl);
        }
    }
    
    public void setUploadListener(HttpClients.UploadListener listener) {
    	mHc.setUploadListener(listener);
    }

    public void setDownloadListener(HttpClients.Interfaces.TransferListener listener) {
    	mHc.setDownloadListener(listener);
    }
    
    /**
     * The set is copied under its lock so other threads can add listeners while callbacks run.
     * Callbacks run outside the lock, on the thread that raised the event.
     */
    private void onDownload(DownloadEvent de) {
        HashSet listeners = null;
        synchronized (mDownloadListeners) {
            listeners = new HashSet(mDownloadListeners);
        }
        Iterator i = listeners.iterator();

        while (i.hasNext()) {
            WordDownloadListener dListener = (WordDownloadListener)i.next();
            dListener.onDownload(de);
        }
    }

    private void onWordComing(WordPair w) {
        HashSet listeners = null;
        synchronized (mDownloadListeners) {
            listeners = new HashSet(mDownloadListeners);
        }

        Iterator i = listeners.iterator();

        while (i.hasNext()) {
            WordDownloadListener dListener = (WordDownloadListener)i.next();
            dListener.onWordComing(w);
        }
    }

    /**
     * Called by XMLHandler when the first word element of a reply closes, before that word's
     * onWordComing.
     */
    private void onFirstWord() {
        HashSet listeners = null;
        synchronized (mDownloadListeners) {
            listeners = new HashSet(mDownloadListeners);
        }

        Iterator i = listeners.iterator();

        while (i.hasNext()) {
            WordDownloadListener dListener = (WordDownloadListener)i.next();
            dListener.onFirstWord();
        }
    }

    private void onLastWord() {
        HashSet listeners = null;
        synchronized (mDownloadListeners) {
            listeners = new HashSet(mDownloadListeners);
        }

        Iterator i = listeners.iterator();

        while (i.hasNext()) {
            WordDownloadListener dListener = (WordDownloadListener)i.next();
            dListener.onLastWord();
        }
    }

    /**
     * Null until a reply has been parsed successfully; after that it is the handler's own map, not
     * a copy.
     */
    public HashMap<String, ArrayList<String>> getUpdatedWordList() {
        return wordList;
    }

    /**
     * This is the handler's live map. The next parse clears and refills it at its root element, so
     * callers see the latest reply rather than a snapshot.
     */
    public HashMap<String, String> getMessages() {
        return message;
    }

    public void interruptUpload() {
        mHc.interruptUpload();
    }

    /**
     * Each upload wrapper picks an address from the settings manager by a fixed index and returns
     * what checkResponse returns: an HTTP status or one of this class's codes.
     */
    public int feedBack(Map<String,String> uploadContextMap) {
    	return uploadContext(SettingManager.NetWorkSettingInfoManager.getInstance(mContext)
    			.getURL(2), uploadContextMap);
    }
    
    public int register(Map<String, String> uploadContextMap) {
    	return uploadContext(SettingManager.NetWorkSettingInfoManager.getInstance(mContext)
    			.getURL(0), uploadContextMap);
    }
    
    public int login(Map<String, String> uploadContextMap) {
    	return uploadContext(SettingManager.NetWorkSettingInfoManager.getInstance(mContext)
    			.getURL(1), uploadContextMap);
    }
    
    public int updateWords(String uploadData) {
    	return uploadContext(SettingManager.NetWorkSettingInfoManager.getInstance(mContext)
    			.getURL(3), uploadData);
    }
    
    public int updateSoftwareStatistic(String uploadData) {
        return uploadContext(SettingManager.NetWorkSettingInfoManager.getInstance(mContext)
                .getURL(7), uploadData);
    }

    /**
     * Sends a request with no body to the address for index 4.
     */
    public int updateSoftware() {
        return processInternetByType(4);
    }

    /**
     * Shares the file upload path with uploadUserDictionary and differs only in the address used.
     */
    public int upMergePCDict(String filePath) {
        return uploadUserDictionary(filePath, SettingManager.NetWorkSettingInfoManager.getInstance(
                mContext).getURL(6));
    }
    
    public int uploadUserDictionary(String filePath) {
    	return uploadUserDictionary(filePath, SettingManager.NetWorkSettingInfoManager.getInstance(mContext)
    			.getURL(5));
    }
    
    /**
     * A null filePath passes a null file to openConnection. A path that does not exist returns
     * USER_DICTIONARY_ERROR before any URL is set or connection opened.
     */
    private int uploadUserDictionary(String filePath, String urlStr) {
    	// The flag is raised before the file check, so the USER_DICTIONARY_ERROR return still
    	// leaves it true until disConnect or a later successful parse.
    	mConnectFlag = true;
    	
    	File file = null;
    	if(filePath != null) {
    		file = new File(filePath);
    		
    		if(!file.exists()) {
    			return USER_DICTIONARY_ERROR;
    		}
    	}
    	
    	
        mHc.setURL(urlStr);
        mHc.openConnection(file);
        
        return checkResponse(mHc.getResponseCode());
    }

    private int uploadContext(String url, Map<String,String> uploadContextMap) {
    	mConnectFlag = true;
		mHc.setURL(url);
		mHc.openConnection(uploadContextMap);
		return checkResponse(mHc.getResponseCode());

	}

    /**
     * @param url : the url to be connected
     * @param uploadString : the data to be upload
     * @return the response code, or one of the result codes of this class
     */
    private int uploadContext(String url, String uploadString) {
        mConnectFlag = true;
        mHc.setURL(url);
        mHc.openConnection(uploadString);
        return checkResponse(mHc.getResponseCode());
    }
    
    /**
     * The type is used directly as the index into the settings manager's address list.
     */
    private int processInternetByType(int type) {
        mConnectFlag = true;
        mHc.setURL(SettingManager.NetWorkSettingInfoManager.getInstance(mContext).getURL(type));
        mHc.openConnection();
        return checkResponse(mHc.getResponseCode());
    }
    
    /**
     * The cancel check runs first, so a disConnect during the request turns even a 200 into
     * INTERNET_CONNECTION_CANCELED. Other statuses come back unchanged (404 returns 404), which is
     * why callers compare with 200. A valid 200 that parses returns 200. A parse error returns
     * INTERNET_CONNECTION_INVALID and leaves the flag raised and the temp file on disk.
     */
    private int checkResponse(int code) {
    	if (!mConnectFlag) { // flag is set false when disconnect is called
            mHc.disConnect();
            code = INTERNET_CONNECTION_CANCELED;
        } else if (code != 200) {
            mHc.disConnect();
        } else {
        	if (!mHc.isValidResponse()) {
        		mHc.disConnect();
        		code = INTERNET_CONNECTION_INVALID;
            } else {
            	// The reply is copied to the temp file before the connection is closed, and
            	// parsing then works only from that file.
            	mHc.receiveXMLFile(mReceiveXMLTempFile);
                mHc.disConnect();

                /*
                 * receive the xml and parse the file
                 */
                try {
                    // The same handler serves every reply, so its maps are reset only when a root
                    // element starts.
                    mSaxparser.parse(new File(mReceiveXMLTempFile), mHandler);
                    message = mHandler.getMessage();
                    wordList = mHandler.getWordList();
                    LOGD("parse finished");
                    File messageFile = new File(mReceiveXMLTempFile);
                    if (messageFile.exists()) {
                    	messageFile.delete();
                    }
                } catch (Exception e) {
                	LOGD(e.toString());
                	
                    e.printStackTrace();
                    code = INTERNET_CONNECTION_INVALID;
                    return code;
                }

                // Reached only after a successful parse; it marks the request finished.
                mConnectFlag = false;
            }
        }
        return code;
    }
    
    /**
     * Bypasses checkResponse entirely. The flag is not touched, no XML is parsed, and the raw HTTP
     * status is returned after the body is written to localPath.
     */
    public int downloadFile(String url, String localPath) {
    	LOGD("=========> downloadFile from server, url = " + url + "  to local path = " + localPath);
    	
    	mHc.setURL(url);
        mHc.openConnection();
        mHc.postRequest(null);
        mHc.downloadFile(localPath);
        int code = mHc.getResponseCode();
        mHc.disConnect();
        
        return code;
    }
    
    /**
     * The transfer is stopped first and then the flag is lowered, so a checkResponse still pending
     * on the request thread reports a cancel.
     */
    public void cancelDownload() {
    	LOGD("cancelDownload");
        
    	mHc.cancelDownload();
    	disConnect();
    }

    /**
     * Only lowers the flag. The connection itself is closed by checkResponse on the thread that
     * made the request.
     */
    public void disConnect() {
    	LOGD("disconnect");
    	
        mConnectFlag = false;
    }

    

    private static final boolean DEBUG = false;

    private static final String TAG = "InternetConnection";

    /**
     * True from the start of a request until a successful parse or disConnect.
     */
    private boolean mConnectFlag;

    private Context mContext;

    private HttpClients mHc;

    /**
     * Overwritten by every valid reply and deleted after it parses successfully.
     */
    private String mReceiveXMLTempFile;

    private int mDownLoadSize;

    private XMLHandler mHandler;

    private int mCategory;

    private SAXParser mSaxparser;

    private XMLReader mXR;

    /**
     * Both maps hold the result of the latest successful parse and stay null before one.
     */
    private HashMap<String, ArrayList<String>> wordList;

    private HashMap<String, String> message;

    /**
     * Holds WordDownloadListener instances and is guarded by synchronizing on itself.
     */
    private Set mDownloadListeners;
    
    /**
     * Carries the current and total sizes exactly as HttpClients reports them.
     */
    public class DownloadEvent extends EventObject {
        private int mDownloadSize;

        private int mTotalSize;

        public DownloadEvent(Object o) {
            super(o);
        }

        public int getSize() {
            return mDownloadSize;
        }

        public void setSize(int s) {
            mDownloadSize = s;
        }

        public int getTotalSize() {
            return mTotalSize;
        }

        public void setTotalSize(int s) {
            mTotalSize = s;
        }
    }

    /**
     * The private constructor means only code in this class creates pairs. pinyin and index come
     * from the word element's attributes and word from its text.
     */
    public class WordPair extends EventObject {
        private WordPair(Object o) {
            super(o);
        }

        public String pinyin;

        public int index;

        public String word;
    }

    /**
     * Per reply, onFirstWord comes just before the first onWordComing, and onLastWord comes at the
     * root's end only if a word appeared.
     */
    public interface WordDownloadListener extends EventListener {
        public void onDownload(final DownloadEvent de);

        public void onWordComing(final WordPair w);

        public void onFirstWord(); // The first Word comes

        public void onLastWord(); // All the words data comes 
    }

    private void LOGD(String string) {
    }

    /**
     * SAX handler for server replies. Each <word> is delivered as a WordPair. Any other non-root
     * element is stored in the messages map under its name, with its text as the value.
     */
    public class XMLHandler extends DefaultHandler {
        private static final String TAG = "XMLHandler";

        private static final boolean DEBUG = false;

        /**
         * Reset when a root element starts and set by the first word, so onFirstWord fires once
         * per reply.
         */
        private boolean hasNewWord = false;

        private String currentKey;

        private String currentIndex;

        private StringBuffer currentValue;

        private HashMap<String, ArrayList<String>> mWordList;

        private HashMap<String, String> mMessages;

        public XMLHandler(int categoryXML) {
            mWordList = new HashMap<String, ArrayList<String>>();
            mMessages = new HashMap<String, String>();
            currentValue = new StringBuffer();
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            for (int i = start; i < start + length; i++) {
                if (ch[i] != '\n') {
                    currentValue.append(ch[i]);
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException {
            LOGD("uri = " + uri + "  localName = " + localName + " name = " + name);
            super.endElement(uri, localName, name);
            if (name.equals("word")) {
                if (!hasNewWord) {
                    LOGD("First Word Comes");
                    hasNewWord = true;
                    onFirstWord();
                }

                WordPair wp = new WordPair(this);
                wp.pinyin = currentKey;
                // A missing or non-numeric index attribute makes parseInt throw
                // NumberFormatException. That escapes the parse and ends in
                // INTERNET_CONNECTION_INVALID.
                wp.index = Integer.parseInt(currentIndex);
                wp.word = currentValue.toString();
                onWordComing(wp);
            } else if (!name.equals("root")) {
                mMessages.put(name, currentValue.toString());
            } else {
                // The root's own text is discarded.
                if (hasNewWord) {
                    onLastWord();
                }
            }
            // The buffer is emptied at every start and end tag, so text is attributed to the
            // element that just closed and whitespace between tags is dropped.
            currentValue.delete(0, currentValue.length());
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes atts)
                throws SAXException {
            super.startElement(uri, localName, name, atts);
            LOGD("uri = " + uri + "  localName = " + localName + " name = " + name);
            currentValue.delete(0, currentValue.length());
            if (name.equals("word")) {
                // getValue returns null for an absent attribute, and that null reaches the
                // WordPair or parseInt.
                currentKey = atts.getValue("pinyin");
                currentIndex = atts.getValue("index");
            } else if (name.equals("root")) {
                // Clearing here drops the previous reply's messages. A reply without a root
                // element would therefore be merged with older entries.
                hasNewWord = false;
                mMessages.clear();
            }
        }

        public HashMap<String, ArrayList<String>> getWordList() {
            return mWordList;
        }

        public HashMap<String, String> getMessage() {
            return mMessages;
        }
    }

    /** Positive connection's result code */
    public static final int INTERNET_CONNECTION_SUCCESS = 7;
    
    /** Negative connection's result code */
    /** This input method need update for the newest Software version */
    public static final int NEED_UPGRADE_SOFTWARE = 1;

    /** The Sogou dictionary upade fail */
    public static final int UPGRADE_DICTIONARY_FAIL = 5;

    /**
     * The login and register controllers return these codes in place of the raw status 200.
     */
    public static final int REGISTER_SUCCESS = 8;
    
    public static final int REGISTER_FAIL = 9;
    
    public static final int LOGIN_SUCCESS = 10;
    
    public static final int LOGIN_FAIL = 11;
    
    public static final int UPLOAD_SUCCESS = 12;
    
    public static final int UPLOAD_FAIL = 13; 
    
    public static final int UPLOAD_PARTIAL = 14;   // upload successfully with errors
    
    public static final int USER_DICTIONARY_UPLOADED = 15;
    
    public static final int DOWNLOAD_USER_DICT_FAIL = 16;
    
    public static final int DOWNLOAD_USER_DICT_SUCCESS = 17;
    
    public static final int USER_DICTIONARY_ERROR = 20;
    
    public static final int USER_PC_DICT_MERGE_ERROR = 21;
    
    public static final int USER_PC_DICT_MERGE_SUCCESS = 22;

    public static final int DOWNLOADING = 6;

    public static final int INTERNET_CONNECTION_FAIL = 0;

    public static final int UPGRADE_DICTIONARY_SUCCESS = 4;

    public static final int UPGRADE_SOFTWARE_SUCCESS = 2;

    public static final int UPGRADE_SOFTWARE_FAIL = 3;

    /**
     * Negative, so it can never equal an HTTP status that checkResponse passes through.
     */
    public static final int INTERNET_CONNECTION_INVALID = -1;
    
    public static final int NO_NEED_TO_UPGRADE_SOFTWARE = 19;

    /**
     * Returned by checkResponse whenever disConnect ran before the reply was checked, whatever the
     * status.
     */
    public static final int INTERNET_CONNECTION_CANCELED = 18;

}
