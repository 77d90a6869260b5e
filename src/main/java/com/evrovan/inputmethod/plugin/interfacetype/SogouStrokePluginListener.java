/*
 * All strokes arrive in one short array, for example x1,y1,...,-1,0,x2,y2,...,-1,0,-1,-1 for two
 * strokes, and one candidate list comes back.
 */
package com.evrovan.inputmethod.plugin.interfacetype;

import java.util.ArrayList;

/**
 * Handwriting plugin type: recognizes strokes given as x,y pairs, (-1,0) after each stroke and
 * (-1,-1) at the end, and returns the candidates.
 */
public interface SogouStrokePluginListener {

    ArrayList<CharSequence> onHandleStroke(short[] points);
}
