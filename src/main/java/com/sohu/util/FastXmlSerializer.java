/*
 * Wraps one serializer from Xml.newSerializer() and forwards every XmlSerializer call to it
 * unchanged, so callers hold this type while the platform writer does the work. All state lives in
 * that delegate: the output target, the stack of open tags behind getDepth and getName, and the
 * namespace prefixes. Calls must therefore follow the usual XmlSerializer order: setOutput first,
 * then startDocument, then tags, attributes and text, and finally endDocument or flush.
 */
package com.sohu.util;

import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * An XmlSerializer that hands every call on to the platform serializer from Xml.newSerializer().
 */
public class FastXmlSerializer implements XmlSerializer {

    /**
     * Final and created with the instance, so every call made on this object reaches the same
     * delegate and sees the state earlier calls left in it.
     */
    private final XmlSerializer mSerializer = Xml.newSerializer();

    @Override
    public void setFeature(String name, boolean state) {
        mSerializer.setFeature(name, state);
    }

    @Override
    public boolean getFeature(String name) {
        return mSerializer.getFeature(name);
    }

    @Override
    public void setProperty(String name, Object value) {
        mSerializer.setProperty(name, value);
    }

    @Override
    public Object getProperty(String name) {
        return mSerializer.getProperty(name);
    }

    /**
     * As with any XmlSerializer, one of the setOutput forms has to run before startDocument or any
     * call that writes.
     */
    @Override
    public void setOutput(OutputStream os, String encoding) throws IOException {
        mSerializer.setOutput(os, encoding);
    }

    @Override
    public void setOutput(Writer writer) throws IOException {
        mSerializer.setOutput(writer);
    }

    @Override
    public void startDocument(String encoding, Boolean standalone) throws IOException {
        mSerializer.startDocument(encoding, standalone);
    }

    @Override
    public void endDocument() throws IOException {
        mSerializer.endDocument();
    }

    @Override
    public void setPrefix(String prefix, String namespace) throws IOException {
        mSerializer.setPrefix(prefix, namespace);
    }

    @Override
    public String getPrefix(String namespace, boolean generatePrefix) {
        return mSerializer.getPrefix(namespace, generatePrefix);
    }

    @Override
    public int getDepth() {
        return mSerializer.getDepth();
    }

    @Override
    public String getNamespace() {
        return mSerializer.getNamespace();
    }

    @Override
    public String getName() {
        return mSerializer.getName();
    }

    @Override
    public XmlSerializer startTag(String namespace, String name) throws IOException {
        mSerializer.startTag(namespace, name);
        // Returns this wrapper rather than the delegate's return value, so chained calls such as
        // startTag(...).attribute(...) keep going through this object; the other chaining methods
        // below do the same.
        return this;
    }

    @Override
    public XmlSerializer attribute(String namespace, String name, String value)
            throws IOException {
        mSerializer.attribute(namespace, name, value);
        return this;
    }

    @Override
    public XmlSerializer endTag(String namespace, String name) throws IOException {
        mSerializer.endTag(namespace, name);
        return this;
    }

    @Override
    public XmlSerializer text(String text) throws IOException {
        mSerializer.text(text);
        return this;
    }

    @Override
    public XmlSerializer text(char[] buf, int start, int len) throws IOException {
        mSerializer.text(buf, start, len);
        return this;
    }

    @Override
    public void cdsect(String text) throws IOException {
        mSerializer.cdsect(text);
    }

    @Override
    public void entityRef(String text) throws IOException {
        mSerializer.entityRef(text);
    }

    @Override
    public void processingInstruction(String text) throws IOException {
        mSerializer.processingInstruction(text);
    }

    @Override
    public void comment(String text) throws IOException {
        mSerializer.comment(text);
    }

    @Override
    public void docdecl(String text) throws IOException {
        mSerializer.docdecl(text);
    }

    @Override
    public void ignorableWhitespace(String text) throws IOException {
        mSerializer.ignorableWhitespace(text);
    }

    /**
     * Hands any output still held by the delegate on to the stream or writer given to setOutput.
     */
    @Override
    public void flush() throws IOException {
        mSerializer.flush();
    }
}
