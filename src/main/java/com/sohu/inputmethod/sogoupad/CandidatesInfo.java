/*
 * Keeps a sliding window of candidate strings fetched page by page from a CandidatesSource,
 * together with page boundaries in global indices. mCandidatesList is the window, and
 * mGlobalOffset is the global index of its first entry. A global index g is therefore read at list
 * index g - mGlobalOffset. mPageStart lists page starts beginning with 0, and page n has a known
 * end only once entry n+1 exists. The code here adds only that first 0, so other entries must come
 * through the public field. mTotalCandsNum stays Integer.MAX_VALUE until a fetch returns less than
 * a full page or setCandidates supplies a fixed list. An optional CandidatesFilter is given the
 * window after each fetch and then answers getCandidate lookups.
 */
package com.sohu.inputmethod.sogoupad;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class CandidatesInfo {

    private static final String TAG = "CandidatesInfo";

    private static final int CANDIDATES_CAPACITY = 40;

    private static final int MAX_CANDS = 20;

    /**
     * Integer.MAX_VALUE marks the total as not yet known, which keeps pageForwardable true.
     */
    private int mTotalCandsNum = Integer.MAX_VALUE;

    public Vector<Integer> mPageStart = new Vector<Integer>();

    public Vector<Float> mCandMargin = new Vector<Float>();

    /**
     * The most candidates requested from the source in one fetch.
     */
    private int mMaxPageSize = 0;

    public List<CharSequence> mCandidatesList;

    public int mGlobalOffset;

    private CandidatesFilter mFilter;

    private CandidatesSource mSource;

    public CandidatesInfo(int size) {
        mMaxPageSize = size;
        mCandidatesList = new LinkedList<CharSequence>();
        reset();

    }

    public CandidatesInfo() {
        this(MAX_CANDS);
    }

    public void setFilter(CandidatesFilter filter) {
        mFilter = filter;
    }

    public void setSource(CandidatesSource source) {
        // The reset runs first, so the old source gets its remove call for the old window before
        // it is replaced.
        reset();
        mSource = source;
    }

    public void reset() {
        resetCandidates();
    }

    public boolean isCandidatesListEmpty() {
        if (mCandidatesList.size() == 0) {
            return true;

        } else {
            return false;
        }
    }

    public void resetCandidates() {
        if (mSource != null) {
            // The whole window is handed back through remove, and the source is then detached.
            // After any reset, including the one in setCandidates, prepare calls fetch nothing
            // until setSource is called again.
            mSource.remove(mCandidatesList, 0, mCandidatesList.size());
            mSource = null;
        }
        mCandidatesList.clear();
        mTotalCandsNum = Integer.MAX_VALUE;
        resetPages();
    }

    public void resetPages() {
        mGlobalOffset = 0;
        mPageStart.clear();
        mPageStart.add(0);
        mCandMargin.clear();
    }

    public void setTotalNum(int num) {
        mTotalCandsNum = num;
    }

    public void addCandidates(List<CharSequence> list) {
        mCandidatesList.addAll(list);
    }

    public CandidatesInfo setCandidates(List<CharSequence> list) {
        resetCandidates();
        mCandidatesList.addAll(list);
        // A fixed list makes its own size the total, so paging stops at its end.
        mTotalCandsNum = mCandidatesList.size();
        return this;
    }

    public int getGlobalOffset() {
        return mGlobalOffset;
    }

    public int getCandidateSize() {
        // This is the global index one past the last cached entry, not the list length. With an
        // offset of 20 and 15 entries, it is 35.
        return mCandidatesList.size() + mGlobalOffset;
    }

    public int getPageSize(int pageNo) {
        // Vector.elementAt throws if the boundary for pageNo + 1 has not been recorded.
        return mPageStart.elementAt(pageNo + 1) - mPageStart.elementAt(pageNo);
    }

    public CharSequence getCandidate(int globalIndex) {

        // With an offset of 20, global index 23 maps to list index 3. Indices outside the window
        // give null.
        int index = globalIndex - mGlobalOffset;
        if (index >= 0 && index < mCandidatesList.size()) {

            if (mFilter != null) {
                // The filter is given the list index, not the global one.
                return mFilter.getCandidate(index);
            } else {
                return mCandidatesList.get(index);
            }
        }
        return null;
    }

    private void getCandidatesForCache() {

        if (mSource == null) {
            return;
        }

        int ret = mSource.insert(mCandidatesList, mCandidatesList.size(),
                               mMaxPageSize);
        // A short fetch means the source is exhausted, so the current window size becomes the
        // total.
        if (ret < mMaxPageSize) {
            mTotalCandsNum = mCandidatesList.size();
        }

        if (mFilter != null) {
            mFilter.setCandidates(mCandidatesList);
        }

    }

    private boolean getCandidatesForward() {

        if (mSource == null) {
            return true;
        }
        int old_sz = getCandidateSize();

        int ret = mSource.addTail(mCandidatesList, mMaxPageSize);
        // The window's global position shifts by addTail's return. delta then measures how far the
        // global end actually moved.
        mGlobalOffset += ret;

        int delta = getCandidateSize() - old_sz;

        // For example, an old end of 40 that moves to 55 with a page size of 20 gives a delta of
        // 15. That is less than a full page, so the total becomes 55.
        if (delta < mMaxPageSize) {
            mTotalCandsNum = getCandidateSize();
        }

        if (mFilter != null) {
            mFilter.setCandidates(mCandidatesList);
        }

        return true;
    }

    private boolean getCandidatesBackward() {

        if (mSource == null) {
            return true;
        }

        int ret = mSource.addHead(mCandidatesList, mMaxPageSize);
        // A fetch at the head moves the offset back by addHead's return and leaves the total
        // unchanged.
        mGlobalOffset -= ret;
        if (mFilter != null) {
            mFilter.setCandidates(mCandidatesList);
        }
        return true;

    }

    public boolean pageReady(int pageNo) {
        // A page is ready only when both its start and its end boundary are known.
        if (pageNo < 0 || pageNo >= mPageStart.size() - 1) {
            return false;
        } else {
            return true;
        }
    }

    public boolean inPage(int pos, int pageNo) {
        if (mPageStart.size() <= pageNo + 1) {
            return false;
        }

        // pos is a global index, compared against the page's start (inclusive) and end
        // (exclusive).
        if (pos >= mPageStart.elementAt(pageNo)
                && pos < mPageStart.elementAt(pageNo + 1)) {
            return true;
        } else {
            return false;
        }

    }

    public boolean preparePage(int pageNo, boolean cleanup) {
        if (pageNo < 0 || pageNo >= (mPageStart.size())) {
            return false;
        }

        // For the last recorded start, which has no end yet, the page is ready if a full page is
        // already cached past the start. Otherwise one forward fetch runs, and the result is
        // whether anything lies at or after the start. With start 40, an end of 50 and a page size
        // of 20, 40 <= 30 fails, so it fetches.
        if (mPageStart.size() <= pageNo + 1) {

            if (mPageStart.elementAt(pageNo) <= getCandidateSize()
                    - mMaxPageSize) {
                return true;
            }

            getCandidatesForward();
            return mPageStart.elementAt(pageNo) < getCandidateSize();
        } else {

            // For a page with known bounds, the window is refilled backward if the page begins
            // before it, or forward if the page ends past it, and the result is always true.
            if (mPageStart.elementAt(pageNo) < mGlobalOffset) {
                getCandidatesBackward();
            } else if (mPageStart.elementAt(pageNo + 1) > getCandidateSize()) {
                getCandidatesForward();
            }
            return true;

        }

    }

    public boolean preparePage(int pageNo) {
        if (pageNo < 0) {
            return false;
        }

        if (mPageStart.size() <= pageNo) {
            return false;
        }

        if (mPageStart.size() <= pageNo + 1) {
            // Same test as the other overload, but the fetch appends with insert and leaves the
            // offset alone. With a cached end of 35, start 20 and a page size of 20, only 15 are
            // cached, so it fetches.
            if (getCandidateSize() - mPageStart.elementAt(pageNo) >= mMaxPageSize) {
                return true;
            }
            getCandidatesForCache();
            return mPageStart.elementAt(pageNo) < getCandidateSize();
        } else {
            return true;
        }

    }

    public int getCurrentPageSize(int pageNo) {
        if (mPageStart.size() <= pageNo + 1) {
            return 0;
        }
        return mPageStart.elementAt(pageNo + 1)
                - mPageStart.elementAt(pageNo);
    }

    public int getCurrentPageStart(int pageNo) {

        // Only a pageNo past every recorded start gets mTotalCandsNum. The last recorded start is
        // still returned as is.
        if (mPageStart.size() < pageNo + 1) {
            return mTotalCandsNum;
        }
        return mPageStart.elementAt(pageNo);

    }

    public boolean pageForwardable(int pageNo) {
        if (mPageStart.size() <= pageNo + 1) {
            return false;
        }
        // While the total is unknown (Integer.MAX_VALUE), any page with a known end counts as
        // forwardable.
        return mPageStart.elementAt(pageNo + 1) < mTotalCandsNum;
    }

    public boolean pageBackwardable(int pageNo) {
        // Any page after the first can go back, whether or not the window still holds it.
        return pageNo > 0;
    }

    /**
     * Supplies candidates into the caller's list. insert's return is compared with the page size
     * to detect the end, addTail's and addHead's returns shift mGlobalOffset, and remove is called
     * with the whole window on reset.
     */
    public interface CandidatesSource {

        int insert(List<CharSequence> list, int offset, int no);

        int addHead(List<CharSequence> list, int no);

        int addTail(List<CharSequence> list, int no);

        int remove(List<CharSequence> list, int offset, int no);

    }

    /**
     * Receives the window after each fetch and is then asked for entries by list index in place of
     * the list.
     */
    public interface CandidatesFilter {

        void setCandidates(List<CharSequence> list);

        CharSequence getCandidate(int index);

    }

}
