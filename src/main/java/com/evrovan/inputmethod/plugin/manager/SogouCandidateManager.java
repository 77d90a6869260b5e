/*
 * Both calls report success as a boolean; candidates go as a list of char sequences, committed
 * text as a string.
 */
package com.evrovan.inputmethod.plugin.manager;

import java.util.ArrayList;

/**
 * Host service a plugin uses to show candidates and commit text.
 */
public interface SogouCandidateManager {

    boolean setCandidates(ArrayList<CharSequence> list);

    boolean setCommitText(String text);
}
