/*
 * Robolectric tests that drive the input engine end to end through IMEInterface. Each test gets
 * the shared instance in pinyin QWERTY mode with a fresh StringPool and releases it afterwards.
 * The helpers type keys, fill a candidate list and pick candidates, and the tests check words,
 * paging, parameters, learned words, cell dictionaries and stroke recognition.
 */
package com.sohu.inputmethod.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sohu.util.StringPool;
import com.sohu.util.ZipUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IMEInterfaceTest {

    private Context mContext;
    private IMEInterface mIme;
    /**
     * Reused between calls: type refills mWords, and pick rewrites mComposing and mCommitted
     * through updateText.
     */
    private final List<CharSequence> mWords = new ArrayList<CharSequence>();
    private final StringBuilder mComposing = new StringBuilder();
    private final StringBuilder mCommitted = new StringBuilder();

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // getInstance returns a shared object, so tearDown has to release it or one test's state
        // would leak into the next.
        mIme = IMEInterface.getInstance(mContext);
        mIme.setPool(new StringPool());
        mIme.setMode(IMEInterface.IME_MODE_PY_QWERTY);
    }

    @After
    public void tearDown() {
        IMEInterface.releaseInstance();
    }

    /**
     * Resets before the first key so each call starts a fresh input. Only the status of the last
     * key is returned. The first page of candidates is then copied into mWords, starting at index
     * 0.
     */
    private int type(String keys) {
        int status = 0;
        mIme.reset();
        for (char c : keys.toCharArray()) {
            status = mIme.handleInput(c, 1);
        }
        mIme.getFirstPage();
        mWords.clear();
        mIme.mWordSource.insert(mWords, 0, IMEInterface.MAX_CANDS);
        return status;
    }

    /**
     * Picks the candidate at index and then copies the engine's composing and committed text into
     * the two builders.
     */
    private void pick(int index) {
        mIme.handleInput(KeyCode.KEYCODE_PICK_CAND, index);
        mIme.mComposingSource.updateText(mComposing, mCommitted);
    }

    @Test
    public void typingGivesWordsAndPicksCompose() {
        // Only the two low status bits are checked, so other flag bits in the result do not
        // matter.
        assertEquals(3, type("nihaoma") & 3);
        assertEquals("你好", mWords.get(0).toString());
        pick(0);
        assertEquals("你好ma", mComposing.toString());
        // After picking 你好 for "nihao", two chars are committed and "ma" is still pinyin.
        assertEquals(2, mIme.getComposingInfo(IMEInterface.IME_INFO_COMMITTED_LENGTH));
        pick(0);
        assertEquals("你好吗", mCommitted.toString());
        assertEquals(0, mComposing.length());
    }

    @Test
    public void rawModeTakesNoLetters() {
        mIme.setMode(IMEInterface.IME_MODE_RAW);
        assertEquals(0, type("ni"));
    }

    @Test
    public void pagesDownAndUp() {
        type("shi");
        // Pins the paging results: the first call with 16 returns 0 and puts 示 at 16, the next
        // returns 16 with 仕 there, and addHead brings back 是 at 0.
        assertEquals(0, mIme.mWordSource.addTail(mWords, 16));
        assertEquals("示", mWords.get(16).toString());
        assertEquals(16, mIme.mWordSource.addTail(mWords, 16));
        assertEquals("仕", mWords.get(16).toString());
        assertEquals(16, mIme.mWordSource.addHead(mWords, 16));
        assertEquals("是", mWords.get(0).toString());
    }

    @Test
    public void parametersChangeWords() {
        // Together, this fuzzy value and traditional output should make "si" list 時 second.
        mIme.setParameter(IMEInterface.IME_PARAM_FUZZY, 0x4);
        mIme.setParameter(IMEInterface.IME_PARAM_ENABLE_CHT, 1);
        type("si");
        assertEquals("時", mWords.get(1).toString());
    }

    @Test
    public void learnedWordsComeBackAfterReopen() {
        // A word given with pinyin is expected back as a user word, and one given with null pinyin
        // as a contacts word.
        assertEquals(0, mIme.learnWord("诗集", "shi'ji", 0));
        assertEquals(0, mIme.learnWord("李明", null, 0));
        // release(false) followed by init reopens the engine, so the later checks read learned
        // words back from storage rather than from memory.
        mIme.release(false);
        mIme.init();
        type("shiji");
        assertEquals("诗集", mWords.get(0).toString());
        assertEquals(IMEInterface.IME_CAND_DICT_TYPE_USER, mIme.getCandidateInfo(0, 1));
        type("liming");
        assertEquals("李明", mWords.get(0).toString());
        assertEquals(IMEInterface.IME_CAND_DICT_TYPE_CONTACTS, mIme.getCandidateInfo(0, 1));
    }

    @Test
    public void cellDictionaryIsReadAndBuilt() throws Exception {
        File scel = new File(mContext.getFilesDir(), "cities.scel");
        InputStream in = mContext.getAssets().open("cities.scel");
        ZipUtil.outputFile(in, scel.getParent(), scel.getName());
        in.close();
        char[] info = new char[2600];
        // getScelInfo is expected to return 11 and to fill info with ';'-separated fields ended by
        // a 0 char.
        assertEquals(11, mIme.getScelInfo(scel.getPath().getBytes(), info));
        assertTrue(new String(info).startsWith("Cities;Places;Names of large cities;北京 上海 杭州\0"));
        byte[] out = new byte[4096];
        String dir = mContext.getFilesDir() + "/.dict/";
        new File(dir).mkdirs();
        // out is expected to start with the built file's path followed by ";" and a 0 char; the
        // reopen afterwards checks that 杭州 then comes from the cell dictionary.
        assertEquals(0, mIme.buildCellDict(new byte[][] {scel.getPath().getBytes()}, 1, 1 << 21, 1 << 21, dir, out));
        assertTrue(new String(out).startsWith(scel.getPath() + ";\0"));
        mIme.release(false);
        mIme.init();
        type("hangzhou");
        assertEquals("杭州", mWords.get(0).toString());
        assertEquals(IMEInterface.IME_CAND_DICT_TYPE_CELL, mIme.getCandidateInfo(0, 1));
    }

    @Test
    public void strokesAreRecognized() {
        // Each stroke is x,y pairs followed by -1,0, and -1,-1 ends the input; here a horizontal
        // stroke at y=50 and then a vertical one at x=50 draw 十.
        int[] points = {10, 50, 50, 50, 90, 50, -1, 0, 50, 10, 50, 50, 50, 90, -1, 0, -1, -1};
        char[] out = new char[16];
        assertTrue(mIme.Recognize(points, points.length, out) > 1);
        assertEquals('十', out[0]);
    }
}
