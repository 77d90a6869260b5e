/*
 * Callbacks for a candidate being pressed, focused or long-pressed, each receiving the candidate's
 * id and text.
 */
package com.sohu.inputmethod.sogoupad;

interface CandidateViewListener {

	boolean onCandidatePressed(int id, CharSequence text);
	
	boolean onCandidateFocused(int id, CharSequence text);

	boolean onCandidateLongPressed(int id, CharSequence text);

}
