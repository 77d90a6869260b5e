package com.sohu.inputmethod.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sohu.util.StringPool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IMEInterfaceTest {

    private IMEInterface mIme;
    private final List<CharSequence> mWords = new ArrayList<CharSequence>();

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        mIme = IMEInterface.getInstance(context);
        mIme.setPool(new StringPool());
        mIme.setMode(IMEInterface.IME_MODE_PY_QWERTY);
    }

    @After
    public void tearDown() {
        IMEInterface.releaseInstance();
    }

    private int type(String keys) {
        int status = 0;
        for (char c : keys.toCharArray()) {
            status = mIme.handleInput(c, 1);
        }
        return status;
    }

    @Test
    public void typingGivesWordsAndPickCommits() {
        assertEquals(3, type("shi") & 3);
        mIme.getFirstPage();
        assertEquals(16, mIme.mWordSource.insert(mWords, 0, 16));
        assertEquals("是", mWords.get(0).toString());
        StringBuilder composing = new StringBuilder();
        StringBuilder committed = new StringBuilder();
        assertEquals(IMEInterface.IME_COMMITTED_TEXT, mIme.handleInput(KeyCode.KEYCODE_PICK_CAND, 1));
        mIme.mComposingSource.updateText(composing, committed);
        assertEquals("时", committed.toString());
    }
}
