/*
 * Keeps a contacts word list in the input engine and looks up full contact records by name. To
 * import, the code starts an asynchronous query through QueryHandler against ContactsContract, or
 * against the older Contacts provider when that fails. onQueryComplete cuts each display name down
 * to CJK ideographs, teaches the result to mSuggest, and records short-to-original names in the
 * static NameMap, which it saves to a file. A content observer opened by sync calls
 * importBackground, which throttles repeated changes with a delayed message on the same handler.
 * The static lookup path turns a name, and through NameMap its original names, into contact ids,
 * then fills Contact objects using provider constants and methods read once by reflection, with
 * sWay choosing which API.
 */
package com.sohu.inputmethod.settings;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.sohu.inputmethod.engine.IMEInterface;
import com.sohu.inputmethod.sogoupad.Environment;
import com.sohu.inputmethod.sogoupad.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Reflection handles and sNameMap are static and shared by every instance. Each instance owns its
 * observer, query handler, throttle state and progress dialog.
 */
public class ContactsDictionary {

    private static final String TAG = "ContactsDictionary";

    /**
     * LOGD tests this constant, so debug output is off. printCursor still walks every row it is
     * given.
     */
    private static final boolean DEBUG = false;

    /**
     * Always true, so getContactSelection always adds the has-phone clause and ContactsContract
     * imports skip contacts without a number.
     */
    private static final boolean mDisplayOnlyPhones = true;

    /**
     * 5 * 60 * 1000 = 300000 ms. A change within this many uptime milliseconds of the last import
     * start is deferred by importBackground.
     */
    private static final long IMPORT_INTERVAL = 5 * 60 * 1000L;

    /**
     * Positions in CONTACTS_PROJECTION, which both import methods build as {_ID, display name}.
     * onQueryComplete reads the name from position 1.
     */
    private static final int CONTACT_ID_COLUMN = 0;
    private static final int CONTACT_NAME_COLUMN = 1;

    /**
     * The what code of the delayed self-message. It must differ from QUERY_TOKEN, because
     * AsyncQueryHandler sends its query reply with the token as the what value, and handleMessage
     * routes on what.
     */
    private static final int IMPORT_NOW = 100;

    private static final int QUERY_TOKEN = 42;

    // Range of CJK unified ideographs kept in contact names
    static final int CHINESE_START = 19968;
    /**
     * Inclusive upper bound. formatChinese removes a char only when it is below CHINESE_START or
     * above this value.
     */
    static final int CHINESE_END = 40891;

    /**
     * Non-null only while registered. openObserver and closeObserver are synchronized on the
     * instance, so a registration and a removal cannot interleave.
     */
    private ContentObserver mObserver;

    private Context mContext;
    /**
     * Carries the import queries and the delayed IMPORT_NOW message. AsyncQueryHandler delivers
     * results to onQueryComplete on the Looper thread where it was built.
     */
    private QueryHandler mQueryHandler;
    private IMEInterface mSuggest;

    /**
     * Set by importBackground just before it starts a query, and cleared by any onQueryComplete.
     * While it is true, a change outside the throttle window starts nothing.
     */
    private boolean mUpdatingDictionary;

    /**
     * Set by whichever import method ran last. getSortOrder reads NAME_COLUMN and
     * getContactSelection reads the two clauses, so the reflection lines must run before the query
     * strings are built.
     */
    private String NAME_COLUMN = null;
    private String SORT_STRING = null;
    private String CLAUSE_ONLY_VISIBLE = null;
    private String CLAUSE_ONLY_PHONES = null;
    private String[] CONTACTS_PROJECTION = null;

    /**
     * The dialog shown last. setProgressImported rewrites its button and message, so a dialog must
     * have been shown before it runs.
     */
    private AlertDialog mDialog;
    /**
     * True for imports from importForeground and false for background ones. onQueryComplete
     * updates the dialog only when it is true.
     */
    private boolean mShowDialog;

    /**
     * SystemClock.uptimeMillis at the start of the last import, or zero before the first.
     * importContacts sets it even when neither query could be started.
     */
    private long mLastLoadedContacts = 0;

    /**
     * Prefers the ContactsContract URI when init2 set it, otherwise the People URI from init1. If
     * neither is set, nothing is registered and mObserver stays null. With notifyForDescendants
     * true, changes under the URI also fire. The observer is built with no Handler, so onChange is
     * not posted to this class's handler before it calls importBackground.
     */
    private synchronized void openObserver() {
        if (mObserver == null) {
            ContentResolver cres = mContext.getContentResolver();
            Uri uri = null;
            if (sContactUri != null) {
                uri = sContactUri;
            } else {
                uri = sPeopleUri;
            }
            if (uri != null) {
                cres.registerContentObserver(uri, true,
                        mObserver = new ContentObserver(null) {
                            @Override
                            public void onChange(boolean selfChange) {
                                importBackground();
                            }
                        });
            }
        }
    }

    /**
     * After this, provider changes no longer reach importBackground. A repeated call does nothing
     * because mObserver is null.
     */
    private synchronized void closeObserver() {
        if (mObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    /**
     * The static initializer normally loads sNameMap from its file. It is still null when that
     * read threw, and an empty map is made here.
     */
    public ContactsDictionary(Context context) {
        mContext = context;
        mQueryHandler = new QueryHandler(context);
        mSuggest = IMEInterface.getInstance(mContext);

        if (sNameMap == null) {
            sNameMap = new NameMap();
        }
    }

    /**
     * Opens the observer first, then empties the engine's contacts dictionary, then runs a full
     * import with the progress dialog.
     */
    public void sync() {
        openObserver();
        clearContacts();
        importForeground();
    }

    /**
     * A query in flight is cancelled and never delivers. The observer is closed before
     * clearing, so no background import fills the dictionary again.
     */
    public void clear() {
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        closeObserver();
        clearContacts();
        setProgressCleared(mContext);
    }

    /**
     * The start dialog must be up before importContacts runs, because both the failure branch here
     * and onQueryComplete rewrite mDialog. A false result means no query was started, so the
     * dialog goes straight to zero names.
     */
    public void importForeground() {
        mShowDialog = true;
        setProgressStart(mContext);
        boolean ret = importContacts();
        if(!ret)
        {
            setProgressImported(mContext, 0);
        }
    }

    /**
     * Example: last import at uptime 1000000, change at 1100000. The gap of 100000 is at most
     * 300000, so any pending IMPORT_NOW is removed and one is queued for 1400000, the full
     * interval from now. A burst of changes therefore collapses into a single later import. When
     * mLastLoadedContacts is zero, or the gap is larger, an import starts at once unless one is
     * marked as running. A deferred import runs through handleMessage and does not set
     * mUpdatingDictionary.
     */
    public void importBackground() {
        mShowDialog = false;
        long now = SystemClock.uptimeMillis();
        if (mLastLoadedContacts != 0 && now - mLastLoadedContacts <= IMPORT_INTERVAL) {
            mQueryHandler.removeMessages(IMPORT_NOW);
            mQueryHandler.sendMessageDelayed(
                    mQueryHandler.obtainMessage(IMPORT_NOW), IMPORT_INTERVAL);
        } else if (!mUpdatingDictionary) {
            mUpdatingDictionary = true;
            importContacts();
        }
    }

    /**
     * Order matters: the engine saves and releases before the dictionary file is deleted. Only
     * then does init run, so init can no longer see the old file. A missing file is skipped.
     */
    private void clearContacts() {
        mSuggest.saveUserDict();
        mSuggest.release(false);

        File file = new File(Environment.FILES_DIR + CONTACTS_DICT_FILE);
        if (file.exists()) {
            file.delete();
        }
        mSuggest.init();
    }

    /**
     * Removing IMPORT_NOW first stops a deferred background import from running after this one.
     * The ContactsContract query is tried first, and the People query only when that one cannot be
     * started. The result tells only whether a query was started; the names arrive later in
     * onQueryComplete.
     */
    private boolean importContacts() {
        mQueryHandler.removeMessages(IMPORT_NOW);

        boolean ret = importPhoneContacts();
        if(!ret)
        {
            ret = importPhoneContacts_Android1_x();
        }

        mLastLoadedContacts = SystemClock.uptimeMillis();
        return ret;
    }

    /**
     * Runs the contacts query off the calling thread and handles the throttling message. It reads
     * the outer instance's mSuggest, mShowDialog, mUpdatingDictionary and mDialog.
     */
    private final class QueryHandler extends AsyncQueryHandler {

        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        /**
         * Deletes, in place, every char outside CHINESE_START..CHINESE_END. The index moves on
         * only when a char is kept, because after a delete the next char shifts into the same
         * slot. A surrogate pair is removed, since both halves lie above the range. It returns
         * true only when at least two chars remain. For example, one ideograph followed by three
         * Latin letters leaves length 1 and the name is dropped.
         */
        private boolean formatChinese(StringBuilder sb) {
            for (int index = 0; index < sb.length();) {
                char ch = sb.charAt(index);
                if ((ch < CHINESE_START || ch > CHINESE_END)) {
                    sb.deleteCharAt(index);
                } else {
                    index++;
                }
            }

            return sb.length() > 1;
        }

        /**
         * Only IMPORT_NOW is handled here. Every other what, including the query reply, must go to
         * super, or onQueryComplete would never be called.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case IMPORT_NOW:
                importContacts();
                break;

            default:
                super.handleMessage(msg);
                break;
            }
        }

        /**
         * Rebuilds the learned words and the name map from one full query result. The map is
         * cleared before the empty check, so an empty result leaves it empty in memory without
         * rewriting the file. Only names whose filtered form differs from the original are mapped,
         * because an unchanged name is already found by an exact-name lookup. A failed query
         * delivers a null cursor, which counts as an empty result.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            final int count = cursor == null ? 0 : cursor.getCount();

            LOGD("Query Result: Count = " + count + ", ColCount = "
                    + (cursor == null ? 0 : cursor.getColumnCount()));

            int total = 0;

            sNameMap.clear();
            if (count == 0 || !cursor.moveToFirst()) {
                if (cursor != null) {
                    cursor.close();
                }
                LOGD("Query Result is Null.");
            } else {
                // The engine is initialized once per non-empty result, before the first learnWord
                // of this pass.
                mSuggest.init();

                StringBuilder name = new StringBuilder();

                do {
                    // One builder serves every row, so it is emptied before each name is appended.
                    name.setLength(0);
                    String originalName = cursor.getString(CONTACT_NAME_COLUMN);
                    name.append(originalName);
                    LOGD("Query Name[" + cursor.getPosition() + "] = " + name);
                    if (formatChinese(name)) {
                        LOGD("Formated Name[" + cursor.getPosition() + "] = " + name);
                        mSuggest.learnWord(name.toString(), null, 0);
                        // Example: an original name made of two ideographs and a Latin nickname
                        // filters to the two ideographs. That pair is mapped to the full original,
                        // so retrieveAllContacts can find it from the shorter form.
                        if(!originalName.equals(name.toString())) {
                            sNameMap.add(name.toString(), originalName);
                        }

                        // Counts each accepted row. Two contacts with the same filtered name count
                        // twice, though the map keeps one key for both.
                        total++;
                    }

                } while (cursor.moveToNext());
                cursor.close();

                // The name map is written over its file before the engine saves its user
                // dictionary. A write failure is only printed and does not stop the save.
                saveNameMap(sNameMap);

                LOGD("Save the Results.");

                mSuggest.saveUserDict();
            }
            // Any finished query, empty ones too, lets the next background import start.
            mUpdatingDictionary = false;

            // A background import leaves any dialog untouched.
            if (mShowDialog) {
                setProgressImported(mContext, total);
            }
        }

    }

    /**
     * Maps a filtered short name to the set of full contact names that reduce to it. Because
     * values are HashSets, the same original added twice is stored once. Serialization uses its
     * own readObject and writeObject format, not default field serialization.
     */
    public static class NameMap implements Serializable {
        private HashMap<String, Set<String>> mContents = new HashMap<String, Set<String>>();
        
        public void clear() {
            mContents.clear();
        }

        /**
         * The first add for a key creates its set, so a stored set always holds at least one name.
         */
        public void add(String shortName, String originalName){
           if(mContents.containsKey(shortName)) {
               Set<String> originalNames = mContents.get(shortName);
               originalNames.add(originalName);
           }
           else{
               Set<String> originalNames = new HashSet<String>();
               originalNames.add(originalName);
               mContents.put(shortName, originalNames);
           }
        }

        public boolean containShortName(String shortName) {
            return mContents.containsKey(shortName);
        }
        
        /**
         * Returns null for an unknown key. retrieveAllContacts checks containShortName first for
         * this reason. The order of names follows HashSet iteration and is not fixed.
         */
        public Iterator<String> getOriginalNames(String shortName) {
            return mContents.containsKey(shortName) ? mContents.get(shortName).iterator() : null;
        }
        
        /**
         * During deserialization, field initializers of this Serializable class do not run, so
         * mContents arrives null and is created here. Reads the format written by writeObject: an
         * int entry count, then for each entry a UTF key, an int set size and that many UTF names.
         * A key with a count of zero or less is skipped.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            if(mContents != null) {
                mContents.clear();
            }
            else{
                mContents = new HashMap<String, Set<String>>();
            }
            
            int totalCount = in.readInt();
            int count;
            if( totalCount > 0) {
                for(int i = 0; i < totalCount; i++) {
                    String key = in.readUTF();
                    count = in.readInt();
                    if(count > 0) {
                        Set<String> set = new HashSet<String>();
                        for(int j = 0; j < count; j++) {
                            set.add(in.readUTF());
                        }
                        mContents.put(key, set);
                    }
                }
            }
            
        }

        /**
         * Writes the entry count, then each key, its set size and its names with writeUTF. Map
         * iteration order is arbitrary, and readObject does not depend on it. writeUTF throws for
         * a string whose modified UTF-8 form exceeds 65535 bytes, which makes saveNameMap print
         * and give up.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            int totalCount = mContents.size();
            out.writeInt(totalCount);
            
            if(totalCount != 0) {
                Set<Map.Entry<String, Set<String>>> entries = mContents.entrySet();
                
                Iterator<Map.Entry<String, Set<String>>> it = entries.iterator();
                Iterator<String> i;
                
                while(it.hasNext()) {
                    Map.Entry<String, Set<String>> entry = it.next();
                    out.writeUTF(entry.getKey());
                    out.writeInt(entry.getValue().size());
                    for(i = entry.getValue().iterator(); i.hasNext();) {
                        out.writeUTF(i.next());
                    }
                }
            }
        }
    }
    
    /**
     * Shared by all instances and by the static lookup methods. Loaded by init and rebuilt by
     * onQueryComplete.
     */
    private static NameMap sNameMap;
    
    /**
     * Returns an empty map when the file is absent. If opening or reading throws, the exception is
     * printed and null is returned, which the constructor later replaces with an empty map.
     */
    private static NameMap getNameMap() {
        File file = new File(Environment.NAMEMAP_FILE_PATH);
        NameMap nameMap = null;
        if (!file.exists()) {
            nameMap = new NameMap();
        } else {
            try {
                FileInputStream fis = new FileInputStream(file);
                ObjectInputStream ois = new ObjectInputStream(fis);
                nameMap = (NameMap) ois.readObject();
                ois.close();
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return nameMap;
    }

    /**
     * Creates the file if needed, then overwrites it with append false, so the file holds only
     * this map. Any exception is printed and the previous in-memory map stays as it is.
     */
    private static void saveNameMap(NameMap nameMap) {
        File file = new File(Environment.NAMEMAP_FILE_PATH);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        try {
            FileOutputStream fos = new FileOutputStream(file, false);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(nameMap);
            oos.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // /////////////////////
    // Version 1.X.X Contacts Support
    // /////////////////////

    private static Class sPeopleClass;
    /**
     * Filled by init1 from Contacts.People. sPeopleProjection is {_ID, DISPLAY_NAME}, so
     * ID_COLUMN_INDEX reads the id.
     */
    private static String sPeopleId;
    private static String sPeopleName;
    private static Uri sPeopleUri;
    private static String[] sPeopleProjection;

    /**
     * Assigned by both init1 and init2, so retrievePhones works with either API. In init1 the
     * projection is {PERSON_ID, NUMBER, TYPE, LABEL, DISPLAY_NAME}, matching the column reads 1, 2
     * and 3 in retrievePhones.
     */
    private static Class sPhoneClass;
    private static String sPhonePersonId;
    private static String sPhoneDisplayName;
    private static String sPhoneNumber;
    private static String sPhoneType;
    private static String sPhoneLabel;
    private static Method sPhoneGetDisplayLabel;
    private static Uri sPhoneUri;
    private static String[] sPhoneProjection;

    /**
     * Used only on the older API, by retrieveMethods1. The projection order {PERSON_ID, DATA,
     * TYPE, LABEL, KIND, AUX_DATA} fixes the indexes 1 to 5 read there.
     */
    private static Class sMethodClass;
    private static String sMethodPersonId;
    private static String sMethodKind;
    private static String sMethodType;
    private static String sMethodData;
    private static String sMethodLabel;
    private static String sMethodAuxData;
    private static String[] sMethodProjection;
    private static Method sMethodGetDisplayLabel;
    private static Method sMethodDecodeImProtocol;
    private static Uri sMethodUri;

    /**
     * Assigned by both init methods. The projection {person id, COMPANY, TYPE, LABEL, TITLE}
     * matches the reads 1 to 4 in retrieveOrgs.
     */
    private static Class sOrgClass;
    private static String sOrgPersonId;
    private static String sOrgCompany;
    private static String sOrgTitle;
    private static String sOrgType;
    private static String sOrgLabel;
    private static Method sOrgGetDisplayLabel;
    private static String[] sOrgProjection;
    private static Uri sOrgUri;

    /**
     * init1 points sContactClass at Contacts and reads the KIND constants. init2 reuses it for
     * ContactsContract.Contacts and leaves the kind ints at zero.
     */
    private static Class sContactClass;
    private static int sKindPhone;
    private static int sKindEmail;
    private static int sKindIm;
    private static int sKindPostal;
    private static int sKindOrganization;

    /**
     * Static openContactPhotoInputStream(ContentResolver, Uri) on People. retrievePhoto calls it
     * on the older API.
     */
    private static Method sOpenPhotoMethod1;

    /**
     * Position of _ID in sPeopleProjection and sContactProjection, which both start with the id.
     */
    private static final int ID_COLUMN_INDEX = 0;
    private static final int NAME_COLUMN_INDEX = 1;

    // /////////////////////////
    // End of Version 1.X.X
    // /////////////////////////

    // /////////////////////
    // Version 2.X.X Contacts Support
    // /////////////////////
    private static Class sRawContactClass;
    /**
     * Column names from the common data columns. Their TYPE and LABEL values are reused as the
     * type and label columns of phone, email, IM, postal and organization in init2.
     */
    private static Class sCommonColumns;
    private static String sContact_Id;
    private static String sCommonData;
    private static String sCommonType;
    private static String sCommonLabel;

    /**
     * A non-null sContactUri is also what makes openObserver watch ContactsContract rather than
     * People.
     */
    private static String sContactId;
    private static String sContactName;
    private static String[] sContactProjection;
    private static Uri sContactUri;
    private static Method sOpenPhotoMethod2;

    /**
     * IM and organization rows are read from this generic Data URI, filtered on sDataMimeType.
     */
    private static Class sDataClass;
    private static String sDataMimeType;
    private static Uri sDataUri;

    private static Class sEmailClass;
    private static String sEmailData;
    private static String sEmailType;
    private static String sEmailLabel;
    private static String[] sEmailProjection;
    private static Uri sEmailUri;
    private static Method sEmailGetTypeLabel;

    private static Class sImClass;
    private static String sImData;
    private static String sImType;
    private static String sImLabel;
    private static String sImProtocol;
    private static String sImCustomProtocol;
    private static String[] sImProjection;
    private static String sImContentItemType;
    private static Method sImGetProtocolLabel;

    private static Class sPostalClass;
    private static String sPostalData;
    private static String sPostalType;
    private static String sPostalLabel;
    private static String sPostalStreet;
    private static String sPostalPobox;
    private static String sPostalNeighborhood;
    private static String sPostalCity;
    private static String sPostalRegion;
    private static String sPostalPostcode;
    private static String sPostalCountry;
    private static String[] sPostalProjection;
    private static Uri sPostalUri;
    private static Method sPostalGetTypeLabel;

    /**
     * Compared with the Data MIMETYPE column in retrieveOrgs on the newer API.
     */
    private static String sOrgContentItemType;

    // //////////////////

    private static final int OLD_WAY = 1;
    /**
     * Values of sWay. OLD_WAY selects the init1 handles and NEW_WAY the init2 handles.
     */
    private static final int NEW_WAY = 2;

    /**
     * Decided once by init from whether the RawContactsColumns class can be loaded. Every static
     * lookup branches on it.
     */
    private static int sWay;

    /**
     * Only init1 sets this, so on the newer API each init call repeats the class probe and init2.
     */
    private static boolean sInited = false;

    /**
     * Appended to Environment.FILES_DIR to form the path that clearContacts deletes.
     */
    private static final String CONTACTS_DICT_FILE = "/dict/sgim_cm.bin";

    static {
        // Runs when the class loads, before any constructor or static lookup can use the
        // reflection handles or sNameMap.
        init();
    }

    /**
     * sWay is set to NEW_WAY before probing. Only a failed Class.forName switches to OLD_WAY and
     * init1. init2 catches its own exceptions, so a partial init2 failure never falls back to
     * init1.
     */
    private static void init() {
        if (!sInited) {
            try {
                if (sNameMap == null) {
                    sNameMap = getNameMap();
                }
                sWay = NEW_WAY;
                Class.forName("android.provider.ContactsContract$RawContactsColumns");
                init2();
            } catch (Exception e) {
                sWay = OLD_WAY;
                init1();
            }
        }
    }

    /**
     * Reads constant column names, URIs and static helpers from the older Contacts classes by
     * reflection. The first failed lookup jumps to the catch, leaving later fields null and
     * sInited false. Only a run that gets through every lookup sets sInited.
     */
    private static void init1() {
        try {
            sPeopleClass = Class.forName("android.provider.Contacts$People");
            sPeopleId = (String) sPeopleClass.getField("_ID").get(null);
            sPeopleName = (String) sPeopleClass.getField("DISPLAY_NAME").get(null);
            sPeopleUri = (Uri) sPeopleClass.getField("CONTENT_URI").get(null);
            sPeopleProjection = new String[] {
                sPeopleId, sPeopleName
            };
            Class[] params = new Class[] {
                    ContentResolver.class, Uri.class
            };
            sOpenPhotoMethod1 = sPeopleClass.getMethod("openContactPhotoInputStream", params);

            sPhoneClass = Class.forName("android.provider.Contacts$Phones");
            sPhonePersonId = (String) sPhoneClass.getField("PERSON_ID").get(null);
            sPhoneDisplayName = (String) sPhoneClass.getField("DISPLAY_NAME").get(null);
            sPhoneNumber = (String) sPhoneClass.getField("NUMBER").get(null);
            sPhoneType = (String) sPhoneClass.getField("TYPE").get(null);
            sPhoneLabel = (String) sPhoneClass.getField("LABEL").get(null);
            Class[] paras = new Class[] {
                    Context.class, int.class, CharSequence.class
            };
            sPhoneGetDisplayLabel = sPhoneClass.getMethod("getDisplayLabel", paras);
            sPhoneUri = (Uri) sPhoneClass.getField("CONTENT_URI").get(null);
            sPhoneProjection = new String[] {
                    sPhonePersonId, sPhoneNumber, sPhoneType, sPhoneLabel, sPhoneDisplayName
            };

            sMethodClass = Class.forName("android.provider.Contacts$ContactMethods");
            sMethodPersonId = (String) sMethodClass.getField("PERSON_ID").get(null);
            sMethodKind = (String) sMethodClass.getField("KIND").get(null);
            sMethodType = (String) sMethodClass.getField("TYPE").get(null);
            sMethodData = (String) sMethodClass.getField("DATA").get(null);
            sMethodLabel = (String) sMethodClass.getField("LABEL").get(null);
            sMethodAuxData = (String) sMethodClass.getField("AUX_DATA").get(null);
            sMethodProjection = new String[] {
                    sMethodPersonId, sMethodData, sMethodType, sMethodLabel, sMethodKind,
                    sMethodAuxData
            };
            Class[] paras2 = new Class[] {
                    Context.class, int.class, int.class, CharSequence.class
            };
            sMethodGetDisplayLabel = sMethodClass.getMethod("getDisplayLabel", paras2);
            Class[] paras3 = new Class[] {
                String.class
            };
            sMethodDecodeImProtocol = sMethodClass.getMethod("decodeImProtocol", paras3);
            sMethodUri = (Uri) sMethodClass.getField("CONTENT_URI").get(null);

            sOrgClass = Class.forName("android.provider.Contacts$Organizations");
            sOrgPersonId = (String) sOrgClass.getField("PERSON_ID").get(null);
            sOrgCompany = (String) sOrgClass.getField("COMPANY").get(null);
            sOrgTitle = (String) sOrgClass.getField("TITLE").get(null);
            sOrgType = (String) sOrgClass.getField("TYPE").get(null);
            sOrgLabel = (String) sOrgClass.getField("LABEL").get(null);
            sOrgGetDisplayLabel = sOrgClass.getMethod("getDisplayLabel", paras);
            sOrgProjection = new String[] {
                    sOrgPersonId, sOrgCompany, sOrgType, sOrgLabel, sOrgTitle
            };
            sOrgUri = (Uri) sOrgClass.getField("CONTENT_URI").get(null);

            sContactClass = Class.forName("android.provider.Contacts");
            sKindPhone = (Integer) sContactClass.getField("KIND_PHONE").get(null);
            sKindEmail = (Integer) sContactClass.getField("KIND_EMAIL").get(null);
            sKindIm = (Integer) sContactClass.getField("KIND_IM").get(null);
            sKindPostal = (Integer) sContactClass.getField("KIND_POSTAL").get(null);
            sKindOrganization = (Integer) sContactClass.getField("KIND_ORGANIZATION").get(null);

            sInited = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the ContactsContract column names, URIs and label methods. Phone, email, postal and
     * organization use getTypeLabel(Resources, int, CharSequence), and IM uses getProtocolLabel,
     * so callers on this API pass Resources rather than a Context. The phone projection starts
     * with CONTACT_ID from RawContactsColumns, and retrievePhones filters on Phone.CONTACT_ID.
     * Elapsed time is logged only when DEBUG is on.
     */
    private static void init2() {
        try {
            long start = System.currentTimeMillis();
            sRawContactClass = Class.forName("android.provider.ContactsContract$RawContactsColumns");
            sCommonColumns = Class
                    .forName("android.provider.ContactsContract$CommonDataKinds$CommonColumns");
            sContact_Id = (String) sRawContactClass.getField("CONTACT_ID").get(null);
            sCommonData = (String) sCommonColumns.getField("DATA").get(null);
            sCommonType = (String) sCommonColumns.getField("TYPE").get(null);
            sCommonLabel = (String) sCommonColumns.getField("LABEL").get(null);

            sContactClass = Class.forName("android.provider.ContactsContract$Contacts");
            sContactId = (String) sContactClass.getField("_ID").get(null);
            sContactName = (String) sContactClass.getField("DISPLAY_NAME").get(null);
            sContactProjection = new String[] {
                    sContactId, sContactName
            };
            sContactUri = (Uri) sContactClass.getField("CONTENT_URI").get(null);
            Class[] params = new Class[] {
                    ContentResolver.class, Uri.class
            };
            sOpenPhotoMethod2 = sContactClass.getMethod("openContactPhotoInputStream", params);

            sDataClass = Class.forName("android.provider.ContactsContract$Data");
            sDataMimeType = (String) sDataClass.getField("MIMETYPE").get(null);
            sDataUri = (Uri) sDataClass.getField("CONTENT_URI").get(null);

            sPhoneClass = Class.forName("android.provider.ContactsContract$CommonDataKinds$Phone");
            sPhonePersonId = (String) sPhoneClass.getField("CONTACT_ID").get(null);
            sPhoneNumber = (String) sPhoneClass.getField("NUMBER").get(null);
            sPhoneType = sCommonType;
            sPhoneLabel = sCommonLabel;
            sPhoneProjection = new String[] {
                    sContact_Id, sPhoneNumber, sPhoneType, sPhoneLabel
            };
            sPhoneUri = (Uri) sPhoneClass.getField("CONTENT_URI").get(null);
            Class[] paras2 = new Class[] {
                    Resources.class, int.class, CharSequence.class
            };
            sPhoneGetDisplayLabel = sPhoneClass.getMethod("getTypeLabel", paras2);

            sEmailClass = Class.forName("android.provider.ContactsContract$CommonDataKinds$Email");
            sEmailData = (String) sEmailClass.getField("DATA").get(null);
            sEmailType = sCommonType;
            sEmailLabel = sCommonLabel;
            sEmailProjection = new String[] {
                    sContact_Id, sEmailData, sEmailType, sEmailLabel
            };
            sEmailUri = (Uri) sEmailClass.getField("CONTENT_URI").get(null);
            sEmailGetTypeLabel = sEmailClass.getMethod("getTypeLabel", paras2);

            sImClass = Class.forName("android.provider.ContactsContract$CommonDataKinds$Im");
            sImData = (String) sImClass.getField("DATA").get(null);
            sImType = sCommonType;
            sImLabel = sCommonLabel;
            sImProtocol = (String) sImClass.getField("PROTOCOL").get(null);
            sImCustomProtocol = (String) sImClass.getField("CUSTOM_PROTOCOL").get(null);
            sImProjection = new String[] {
                    sContact_Id, sImData, sImType, sImLabel, sImProtocol, sImCustomProtocol
            };
            sImContentItemType = (String) sImClass.getField("CONTENT_ITEM_TYPE").get(null);
            sImGetProtocolLabel = sImClass.getMethod("getProtocolLabel", paras2);

            sPostalClass = Class
                    .forName("android.provider.ContactsContract$CommonDataKinds$StructuredPostal");
            sPostalData = (String) sPostalClass.getField("DATA").get(null);
            sPostalType = sCommonType;
            sPostalLabel = sCommonLabel;
            sPostalStreet = (String) sPostalClass.getField("STREET").get(null);
            sPostalPobox = (String) sPostalClass.getField("POBOX").get(null);
            sPostalNeighborhood = (String) sPostalClass.getField("NEIGHBORHOOD").get(null);
            sPostalCity = (String) sPostalClass.getField("CITY").get(null);
            sPostalRegion = (String) sPostalClass.getField("REGION").get(null);
            sPostalPostcode = (String) sPostalClass.getField("POSTCODE").get(null);
            sPostalCountry = (String) sPostalClass.getField("COUNTRY").get(null);
            sPostalProjection = new String[] {
                    sContact_Id, sPostalData, sPostalType, sPostalLabel, sPostalStreet, sPostalPobox,
                    sPostalNeighborhood, sPostalCity, sPostalRegion, sPostalPostcode, sPostalCountry
            };
            sPostalUri = (Uri) sPostalClass.getField("CONTENT_URI").get(null);
            sPostalGetTypeLabel = sPostalClass.getMethod("getTypeLabel", paras2);

            sOrgClass = Class.forName("android.provider.ContactsContract$CommonDataKinds$Organization");
            sOrgPersonId = sContact_Id;
            sOrgCompany = (String) sOrgClass.getField("COMPANY").get(null);
            sOrgType = sCommonType;
            sOrgLabel = sCommonLabel;
            sOrgTitle = (String) sOrgClass.getField("TITLE").get(null);
            sOrgProjection = new String[] {
                    sOrgPersonId, sOrgCompany, sOrgType, sOrgLabel, sOrgTitle
            };
            sOrgContentItemType = (String) sOrgClass.getField("CONTENT_ITEM_TYPE").get(null);
            sOrgGetDisplayLabel = sOrgClass.getMethod("getTypeLabel", paras2);
            long end = System.currentTimeMillis();
            LOGD("init cost:" + (end - start));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the id, fills items from the API that sWay selects, then attaches the contact photo.
     * When no photo can be read, R.drawable.logo is used.
     */
    public static void retrieveAllItems(Context context, int id, Contact contact) {
        contact.setId(id);
        if (sWay == OLD_WAY) {
            retrieveAllItems1(context, id, contact);
        }
        else {
            retrieveAllItems2(context, id, contact);
        }

        Drawable d = retrievePhoto(context, id);

        if (d == null) {
            d = context.getResources().getDrawable(R.drawable.logo);
        }

        contact.setPhoto(d);
    }

    /**
     * The first exact-name match fills the given contact, and each further match is appended to
     * contacts as a new Contact. Example: "X" matches ids 5 and 9, so contact gets 5 and contacts
     * gets 9. If sNameMap maps "X" to "A" and "A" matches 12, contacts also gets 12, because
     * contact is already used.
     */
    public static void retrieveAllContacts(Context context, String name, Contact contact,
            Vector<Contact> contacts) {
        ContentResolver cr = context.getContentResolver();
        int[] ids = getContactID(cr, name);
        boolean contactUsed = false;
        if (ids != null && ids.length > 0) {
            contact.setDisplayName(name);
            retrieveAllItems(context, ids[0], contact);
            contactUsed = true;
            for (int i = 1; i < ids.length; i++) {
                Contact c = new Contact();
                c.setDisplayName(name);
                retrieveAllItems(context, ids[i], c);
                contacts.add(c);
            }
        }
        // For each original name that reduces to this name, contacts are looked up by that
        // original. If no exact match was found, the first id of the first original with matches
        // fills contact, shown under the original name. Its other ids become new entries.
        if(sNameMap != null && sNameMap.containShortName(name)) {
            Iterator<String> iterator = sNameMap.getOriginalNames(name);
            while(iterator.hasNext()) {
                String originalName = iterator.next();
                LOGD("originalName="+originalName);
                ids = getContactID(cr, originalName);
                if(ids != null && ids.length > 0) {
                    int start = 0;
                    if(!contactUsed) {
                        contact.setDisplayName(originalName);
                        retrieveAllItems(context, ids[0], contact);
                        contactUsed = true;
                        start = 1;
                    } 
                    for(int i = start; i < ids.length; i++) {
                        Contact c = new Contact();
                        c.setDisplayName(originalName);
                        retrieveAllItems(context, ids[i], c);
                        contacts.add(c);
                    }
                }
            }
        }
    }

    /**
     * On the older API, emails, IM and postal items all come from one ContactMethods query, then
     * organizations are read.
     */
    private static void retrieveAllItems1(Context context, int id, Contact contact) {
        retrievePhones(context, id, contact);
        retrieveMethods1(context, id, contact);
        retrieveOrgs(context, id, contact);
    }

    /**
     * Both variants return the matching ids in cursor order, or null when nothing matches.
     */
    private static int[] getContactID(ContentResolver cr, String name) {
        return sWay == OLD_WAY ? getContactID1(cr, name) : getContactID2(cr, name);
    }

    /**
     * Calls init again in case the static setup did not finish. The name is passed as a selection
     * argument to the ? placeholder, not pasted into the SQL.
     */
    private static int[] getContactID1(ContentResolver cr, String name) {
        init();

        String filter = sPeopleName + "=?";

        Cursor cursor = cr.query(sPeopleUri, sPeopleProjection, filter,
                new String[] { String.valueOf(name) }, null);

        int count = cursor.getCount();

        int[] ret = null;

        if (count > 0 && cursor.moveToFirst()) {
            ret = new int[count];
            for (int i = 0; i < count; i++) {
                ret[i] = cursor.getInt(ID_COLUMN_INDEX);
                cursor.moveToNext();
            }
        }
        // Runs after the ids are read, because it moves the cursor through every row.
        printCursor(cursor);
        cursor.close();

        return ret;
    }

    /**
     * Calls the static openContactPhotoInputStream chosen by sWay with the resolver and the
     * contact URI plus the id. A null stream or any exception gives null, and the caller then uses
     * the logo.
     */
    private static Drawable retrievePhoto(Context context, int id) {
        Method m;
        Uri uri;
        if (sWay == OLD_WAY) {
            m = sOpenPhotoMethod1;
            uri = ContentUris.withAppendedId(sPeopleUri, id);
        }
        else {
            m = sOpenPhotoMethod2;
            uri = ContentUris.withAppendedId(sContactUri, id);
        }

        Object[] args = new Object[] {
                context.getContentResolver(), uri
        };
        try {
            InputStream is = (InputStream) m.invoke(null, args);
            if (is != null) {
                return Drawable.createFromStream(is, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The numeric id is joined into the selection directly. The number, type and label come from
     * columns 1, 2 and 3 in both projections.
     */
    private static void retrievePhones(Context context, int id, Contact contact) {
        Cursor cursor = context.getContentResolver().query(sPhoneUri, sPhoneProjection,
                sPhonePersonId + "=" + id, null, null);

        // This leaves the cursor after its last row. The moveToFirst below rewinds it.
        printCursor(cursor);

        int count = cursor.getCount();

        if (count > 0 && cursor.moveToFirst()) {
            for (int i = 0; i < count; i++) {
                String number = cursor.getString(1);

                int type = cursor.getInt(2);
                String label = cursor.getString(3);
                // Only an empty label is filled from the platform type label. The older
                // getDisplayLabel takes a Context and the newer getTypeLabel takes Resources. If
                // the call throws, the label stays empty.
                if (TextUtils.isEmpty(label)) {
                    Object[] args;
                    if (sWay == OLD_WAY) {
                        args = new Object[] {
                                context, type, label
                        };
                    }
                    else {
                        args = new Object[] {
                                context.getResources(), type, label
                        };
                    }

                    try {
                        label = sPhoneGetDisplayLabel.invoke(null, args).toString();
                        LOGD("label== " + label);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Contact.Item phone = new Contact.Item(Contact.KIND_PHONE, type, label, number);
                contact.addPhone(phone);
                if (!cursor.moveToNext())
                    break;
            }
        }

        cursor.close();
    }

    /**
     * Reads every ContactMethods row for the person. Kind comes from column 4, and IM rows use the
     * auxiliary data in column 5 to find the protocol.
     */
    private static void retrieveMethods1(Context context, int id, Contact contact) {
        Cursor cursor = context.getContentResolver().query(sMethodUri, sMethodProjection,
                sMethodPersonId + "=" + id, null, null);

        int count = cursor.getCount();

        if (count > 0 && cursor.moveToFirst()) {
            for (int i = 0; i < count; i++) {
                int kind = cursor.getInt(4);
                int type = cursor.getInt(2);
                String label = cursor.getString(3);
                String data = cursor.getString(1);
                int protocol = 0;
                // For IM, the label is the android.R.array.imProtocols entry at the index
                // decodeImProtocol returns. If that call does not return a Number, the label stays
                // empty and the protocol stays 0.
                if (kind == sKindIm) {
                    if (TextUtils.isEmpty(label)) {
                        String[] imProvider = context.getResources().getStringArray(
                                android.R.array.imProtocols);
                        Object[] args = new Object[] {
                                cursor.getString(5)
                        };
                        try {
                            Object o = sMethodDecodeImProtocol.invoke(null, args);
                            if (o instanceof Number) {
                                protocol = ((Number) o).intValue();
                                label = imProvider[protocol];
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                else if (TextUtils.isEmpty(label)) {

                    Object[] args = new Object[] {
                            context, kind, type, label
                    };
                    try {
                        label = sMethodGetDisplayLabel.invoke(null, args).toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Platform kind values map to Contact.KIND_EMAIL, KIND_IM and KIND_POSTAL, the
                // codes retrieveMethods2 uses. Any other kind builds no item.
                Contact.Item item = null;
                if (kind == sKindEmail) {
                    kind = Contact.KIND_EMAIL;
                    item = new Contact.Item(kind, type, label, data);
                }
                else if (kind == sKindIm) {
                    kind = Contact.KIND_IM;
                    item = new Contact.ImItem(kind, type, label, data);
                    ((Contact.ImItem) item).protocol = protocol;
                }
                else if (kind == sKindPostal) {
                    kind = Contact.KIND_POSTAL;
                    item = new Contact.PostalItem(kind, type, label, data);
                }

                contact.addItem(item);
                if (!cursor.moveToNext())
                    break;
            }
        }

        cursor.close();
    }

    /**
     * Reads company from column 1, type from 2, label from 3 and title from 4 in both projections.
     */
    private static void retrieveOrgs(Context context, int id, Contact contact) {
        Cursor cursor;
        if (sWay == OLD_WAY) {
            cursor = context.getContentResolver().query(sOrgUri, sOrgProjection,
                    sOrgPersonId + "=" + id, null, null);
        }
        else {
            // On the newer API, organizations share the Data table with other kinds, so the
            // mimetype, quoted as an SQL string literal, keeps only organization rows for this
            // contact.
            cursor = context.getContentResolver().query(
                    sDataUri,
                    sOrgProjection,
                    sOrgPersonId + "=" + id + " AND " + sDataMimeType + "='" + sOrgContentItemType
                            + "'", null, null);
        }

        int count = cursor.getCount();

        if (count > 0 && cursor.moveToFirst()) {
            for (int i = 0; i < count; i++) {
                int type = cursor.getInt(2);
                String label = cursor.getString(3);
                String company = cursor.getString(1);
                String jobTitle = cursor.getString(4);
                if (TextUtils.isEmpty(label)) {
                    Object[] args;
                    if (sWay == OLD_WAY) {
                        args = new Object[] {
                                context, type, label
                        };
                    }
                    else {
                        args = new Object[] {
                                context.getResources(), type, label
                        };
                    }
                    try {
                        label = sOrgGetDisplayLabel.invoke(null, args).toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Contact.OrgItem organization = new Contact.OrgItem(Contact.KIND_ORGANIZATION, type,
                        label, company);
                organization.company = company;
                organization.title = jobTitle;
                // data joins company and title with a single space; without a title it is the
                // company alone.
                organization.data = jobTitle == null ? company : company + " " + jobTitle;
                contact.addOrganization(organization);
                if (!cursor.moveToNext())
                    break;
            }
        }

        cursor.close();
    }

    // //////////////////////////////////////////////////////////////////////////
    // Version 2.X.X
    // //////////////////////////////////////////////////////////////////////////
    private static int[] getContactID2(ContentResolver cr, String name) {
        // Mirrors getContactID1 but queries ContactsContract.Contacts by DISPLAY_NAME, using a
        // selection argument for the name.
        LOGD("getContactID2, name=" + name);
        init();

        String filter = sContactName + "=?";

        Cursor cursor = cr.query(sContactUri, sContactProjection, filter,
                new String[] { String.valueOf(name) }, null);

        int count = cursor.getCount();

        int[] ret = null;

        if (count > 0 && cursor.moveToFirst()) {
            ret = new int[count];
            for (int i = 0; i < count; i++) {
                ret[i] = cursor.getInt(ID_COLUMN_INDEX);
                LOGD("id======== " + ret[i]);
                cursor.moveToNext();
            }
        }

        cursor.close();

        return ret;
    }

    /**
     * kind is Contact.KIND_EMAIL, KIND_IM or KIND_POSTAL; any other value returns before
     * querying.
     */
    private static void retrieveMethods2(Context context, int id, Contact contact, int kind) {
        Uri dataUri;
        String[] projection;
        Method m;

        switch (kind) {
        case Contact.KIND_EMAIL:
            dataUri = sEmailUri;
            projection = sEmailProjection;
            m = sEmailGetTypeLabel;
            break;
        case Contact.KIND_IM:
            dataUri = sDataUri;
            projection = sImProjection;
            m = sImGetProtocolLabel;
            break;
        case Contact.KIND_POSTAL:
            dataUri = sPostalUri;
            projection = sPostalProjection;
            m = sPostalGetTypeLabel;
            break;
        default:
            return;
        }

        // Email and postal each have their own content URI, so the contact id alone selects them.
        // IM is read from the Data URI and also needs the mimetype clause.
        String selectionStr = sContact_Id + "=" + id;

        if (kind == Contact.KIND_IM) {
            selectionStr += (" AND " + sDataMimeType + "='" + sImContentItemType + "'");
        }

        Cursor cursor = context.getContentResolver().query(dataUri, projection, selectionStr, null,
                null);

        int count = cursor.getCount();

        if (count > 0 && cursor.moveToFirst()) {

            for (int i = 0; i < count; i++) {
                String data = cursor.getString(1);
                int type = cursor.getInt(2);
                String label = cursor.getString(3);
                int protocol = 0;
                // For IM, the type label is not used. The label is replaced by the custom protocol
                // name in column 5, and the protocol number comes from column 4.
                if (kind == Contact.KIND_IM) {
                    protocol = cursor.getInt(4);
                    label = cursor.getString(5);
                    LOGD("label ======== " + label);
                }
                // When the label is empty, the platform label helper chosen in the switch above is
                // called. IM passes the protocol number and the other kinds pass the type.
                if (TextUtils.isEmpty(label)) {
                    Object[] args = new Object[] {
                            context.getResources(), (kind == Contact.KIND_IM ? protocol : type), label
                    };
                    try {
                        label = m.invoke(null, args).toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Postal items take their address parts from columns 4 to 10, in the order street,
                // pobox, neighborhood, city, region, postcode, country of sPostalProjection.
                Contact.Item item = null;
                switch (kind) {
                case Contact.KIND_EMAIL:
                    item = new Contact.Item(kind, type, label, data);
                    break;
                case Contact.KIND_IM:
                    item = new Contact.ImItem(kind, type, label, data);
                    ((Contact.ImItem) item).protocol = protocol;
                    break;
                case Contact.KIND_POSTAL:
                    item = new Contact.PostalItem(kind, type, label, data);
                    ((Contact.PostalItem) item).street = cursor.getString(4);
                    ((Contact.PostalItem) item).pobox = cursor.getString(5);
                    ((Contact.PostalItem) item).city = cursor.getString(7);
                    ((Contact.PostalItem) item).country = cursor.getString(10);
                    ((Contact.PostalItem) item).neighborhood = cursor.getString(6);
                    ((Contact.PostalItem) item).postcode = cursor.getString(9);
                    ((Contact.PostalItem) item).region = cursor.getString(8);
                    break;
                }

                contact.addItem(item);
                if (!cursor.moveToNext())
                    break;
            }
        }

        cursor.close();
    }

    /**
     * Runs five separate queries: phones, emails, IM, postal addresses, organizations. Each one's
     * time is logged only when DEBUG is on.
     */
    private static void retrieveAllItems2(Context context, int id, Contact contact) {
        long t1 = System.currentTimeMillis();
        retrievePhones(context, id, contact);
        long t2 = System.currentTimeMillis();
        retrieveMethods2(context, id, contact, Contact.KIND_EMAIL);
        long t3 = System.currentTimeMillis();
        retrieveMethods2(context, id, contact, Contact.KIND_IM);
        long t4 = System.currentTimeMillis();
        retrieveMethods2(context, id, contact, Contact.KIND_POSTAL);
        long t5 = System.currentTimeMillis();
        retrieveOrgs(context, id, contact);
        long t6 = System.currentTimeMillis();
        LOGD("phone time:" + (t2 - t1));
        LOGD("email time:" + (t3 - t2));
        LOGD("im time:" + (t4 - t3));
        LOGD("postal time:" + (t5 - t4));
        LOGD("org time:" + (t6 - t5));
    }

    // //////////////////////////////////////////////////////////////////////////
    // End of Version 2.X.X
    // //////////////////////////////////////////////////////////////////////////

    private boolean importPhoneContacts_Android1_x() {
        // Fallback for the older People provider. It has no selection, so every person row is
        // returned, sorted by getSortOrder_Android1_x.
        boolean ret = false;
        try {
            Class<?> cPeople = Class.forName("android.provider.Contacts$People");
            NAME_COLUMN = (String) cPeople.getField("DISPLAY_NAME").get(null);
            SORT_STRING = (String) cPeople.getField("SORT_STRING").get(null);
            CONTACTS_PROJECTION = new String[] {
                    (String) cPeople.getField("_ID").get(null), NAME_COLUMN
            };
            // Cancelling first drops a QUERY_TOKEN request that has not yet started, so only the
            // newest import delivers.
            mQueryHandler.cancelOperation(QUERY_TOKEN);
            mQueryHandler.startQuery(QUERY_TOKEN, null, (Uri) cPeople.getField("CONTENT_URI").get(
                    null), CONTACTS_PROJECTION, null, null, getSortOrder_Android1_x(CONTACTS_PROJECTION));
            // True means only that the query was handed to the handler. Any reflection failure
            // returns false and no query is sent.
            ret = true;
        } catch (ClassNotFoundException e) {
            ret = false;
        } catch (NoSuchFieldException e) {
            ret = false;
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Returns true once the ContactsContract query is handed to the handler. A missing class or
     * field returns false, and importContacts then tries the People provider.
     */
    public boolean importPhoneContacts() {
        boolean ret = false;
        try {
            Class<?> cContacts = Class.forName("android.provider.ContactsContract$Contacts");
            NAME_COLUMN = (String) cContacts.getField("DISPLAY_NAME").get(null);
            // Each clause compares a flag column with 1. getContactSelection joins them with AND.
            CLAUSE_ONLY_VISIBLE = (String) cContacts.getField("IN_VISIBLE_GROUP").get(null) + "=1";
            CLAUSE_ONLY_PHONES = (String) cContacts.getField("HAS_PHONE_NUMBER").get(null) + "=1";

            CONTACTS_PROJECTION = new String[] {
                    (String) cContacts.getField("_ID").get(null), NAME_COLUMN
            };

            // Any earlier import query that has not started is cancelled, so two imports never
            // both reach onQueryComplete.
            mQueryHandler.cancelOperation(QUERY_TOKEN);
            mQueryHandler.startQuery(QUERY_TOKEN, null, (Uri) cContacts.getField("CONTENT_URI")
                    .get(null), CONTACTS_PROJECTION, getContactSelection(), null,
                    getSortOrder(CONTACTS_PROJECTION));
            ret = true;
        }
        catch (ClassNotFoundException e) {
            ret = false;
        }
        catch (NoSuchFieldException e) {
            ret = false;
        }
        catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Because mDisplayOnlyPhones is true, the result has the form IN_VISIBLE_GROUP=1 AND
     * HAS_PHONE_NUMBER=1, using the column names read by reflection.
     */
    private String getContactSelection() {
        return CLAUSE_ONLY_VISIBLE + (mDisplayOnlyPhones ? (" AND " + CLAUSE_ONLY_PHONES) : "");
    }

    /**
     * Sorts by display name in ascending order with SQLite's LOCALIZED collation.
     */
    private String getSortOrder(String[] projection) {
        return NAME_COLUMN + " COLLATE LOCALIZED ASC";
    }

    /**
     * SORT_STRING is used only when the default locale equals Locale.JAPAN and the argument is the
     * very same array object as CONTACTS_PROJECTION. Otherwise the display name is sorted with
     * LOCALIZED collation. With the ja_JP locale, the call above gives SORT_STRING ASC.
     */
    private String getSortOrder_Android1_x(String[] projection) {
        return (!Locale.getDefault().equals(Locale.JAPAN) || (projection != CONTACTS_PROJECTION)) ?
                                                                                                   (NAME_COLUMN + " COLLATE LOCALIZED ASC")
                                                                                                   : (SORT_STRING + " ASC");
    }

    /**
     * The OK button has no listener, so tapping it only closes the dialog. The dialog is kept in
     * mDialog.
     */
    private void setProgressCleared(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.title_dict_contacts))
                .setIcon(R.drawable.logo)
                .setMessage(context.getString(R.string.msg_dict_contacts_cleared))
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.ok), null);
        mDialog = builder.show();
    }

    /**
     * The single button cancels a pending QUERY_TOKEN request. When the import ends,
     * setProgressImported relabels this button without replacing its listener.
     */
    private void setProgressStart(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.title_dict_contacts))
                .setIcon(R.drawable.logo)
                .setMessage(context.getString(R.string.msg_dict_contacts_importing))
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mQueryHandler.cancelOperation(QUERY_TOKEN);
                            }
                        });
        mDialog = builder.show();
    }

    private void setProgressImporting(int nameCount) {
    }

    /**
     * BUTTON1 is the platform's older name for the positive button. Example: with 37 names, the
     * message is imported1, a space, 37, a space, then imported2. mDialog must already exist,
     * which only setProgressStart or setProgressCleared ensure.
     */
    private void setProgressImported(Context context, int nameCount) {
        mDialog.getButton(DialogInterface.BUTTON1).setText(R.string.ok);
        mDialog.setMessage(context.getString(R.string.msg_dict_contacts_imported1) + ' '
                + nameCount + ' '
                + context.getString(R.string.msg_dict_contacts_imported2));
    }

    /**
     * Logs each column of every row through LOGD. Afterwards the cursor is past the last row, so
     * callers must call moveToFirst before reading.
     */
    private static void printCursor(Cursor cursor) {
        int count = cursor.getCount();
        if (count > 0 && cursor.moveToFirst()) {
            do {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    LOGD(cursor.getColumnName(i) + ": " + cursor.getString(i));
                }
            } while (cursor.moveToNext());
        }
    }

    // / Debug //////////////////////////////////////////////////////////////

    private static void LOGD(String msg) {
        // DEBUG is a compile-time constant false, so this method returns without logging.
        if (DEBUG)
            Log.d(TAG, msg);
    }

    /**
     * Unlike LOGD, this logs at error level regardless of DEBUG.
     */
    private static void LOGE(String msg) {
        Log.e(TAG, msg);
    }

}
