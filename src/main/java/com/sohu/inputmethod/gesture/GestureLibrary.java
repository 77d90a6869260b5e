/*
 * Keeps named gestures in a platform GestureStore and stores them in one stream: save writes the
 * platform data and then the extra fields; load reads both back into a new store, which replaces
 * mStore only after everything has been read. Only this package's Gesture is added, which is why
 * getGestures can hand out the narrower list type.
 */
package com.sohu.inputmethod.gesture;

import android.gesture.GestureStore;
import android.gesture.Prediction;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;

/**
 * The platform library over a GestureStore. Its file is the platform's, followed for each entry
 * by the entry name and the seq and code of each of its gestures.
 */
public abstract class GestureLibrary {
    /**
     * Protected so a subclass can reach it; load replaces it as a whole rather than filling it in.
     */
    protected GestureStore mStore = new GestureStore();

    public abstract boolean save();

    public abstract boolean load();

    public Set<String> getGestureEntries() {
        return mStore.getGestureEntries();
    }

    public ArrayList<Prediction> recognize(Gesture gesture) {
        return mStore.recognize(gesture);
    }

    public void addGesture(String entryName, Gesture gesture) {
        mStore.addGesture(entryName, gesture);
    }

    public void removeGesture(String entryName, Gesture gesture) {
        mStore.removeGesture(entryName, gesture);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Gesture> getGestures(String entryName) {
        // The cast holds because addGesture and load put only this package's Gesture into mStore.
        return (ArrayList<Gesture>) (ArrayList<?>) mStore.getGestures(entryName);
    }

    protected void save(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // false keeps the stream open, so the names and the seq and code pairs can follow the
        // platform data.
        mStore.save(out, false);
        for (String name : getGestureEntries()) {
            out.writeUTF(name);
            // For each gesture two ints follow, in the order getGestures returns them; load pairs
            // them with gestures by that same order.
            for (Gesture gesture : getGestures(name)) {
                out.writeInt(gesture.getSeq());
                out.writeInt(gesture.getCode());
            }
        }
        out.flush();
    }

    protected void load(InputStream stream) throws IOException {
        // The platform store reads ahead unless given a buffered stream; the rest stays in this one.
        BufferedInputStream buffered = new BufferedInputStream(stream, GestureConstants.IO_BUFFER_SIZE);
        // Loading into a separate store keeps mStore unchanged if the stream throws.
        GestureStore loaded = new GestureStore();
        loaded.load(buffered, false);
        DataInputStream in = new DataInputStream(buffered);
        GestureStore store = new GestureStore();
        // The entry count comes from the platform data and the names from the stream, so entries
        // may come back in any order, but each entry's gestures must come back in the order save
        // wrote them.
        for (int i = loaded.getGestureEntries().size(); i > 0; i--) {
            String name = in.readUTF();
            for (android.gesture.Gesture platform : loaded.getGestures(name)) {
                // A platform gesture is rebuilt as this package's type before its seq and code are
                // read from the stream.
                Gesture gesture = Gesture.from(platform);
                gesture.setSeq(in.readInt());
                gesture.setCode(in.readInt());
                store.addGesture(name, gesture);
            }
        }
        mStore = store;
    }
}
