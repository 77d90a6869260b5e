/*
 * Holds one contact's name, photo, id and five item lists, one for each KIND_ constant except
 * KIND_TAG. The kind-based methods hasItem, getItems, clearItems and addItem switch on the kind;
 * the per-kind helpers just call them. Adding an item appends it and sets its owner to this
 * contact. Items are plain records, and the subclasses add an IM protocol, postal address parts or
 * organization fields. print dumps everything through LOGD, which writes only when DEBUG is true.
 */
package com.sohu.inputmethod.settings;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import java.util.Vector;

public class Contact {
    private static final String TAG = "Contact";
    private static final boolean DEBUG = false;

    /**
     * KIND_TAG has no list, so every kind-based method ignores it: nothing happens, false or null
     * comes back.
     */
    public static final int KIND_TAG = 0;
    public static final int KIND_PHONE = 1;
    public static final int KIND_EMAIL = 2;
    public static final int KIND_IM = 3;
    public static final int KIND_POSTAL = 4;
    public static final int KIND_ORGANIZATION = 5;

    private String mDisplayName;
    private Vector<Item> mPhones;
    private Vector<Item> mEmails;
    private Vector<Item> mIms;
    private Vector<Item> mPostals;
    private Vector<Item> mOrgs;

    private Drawable mPhoto;

    /**
     * The no-argument constructor leaves this 0.
     */
    private int mId;

    public Contact() {
        this(0);
    }

    /**
     * The other constructors chain here, so all five vectors exist and a valid kind never yields a
     * null list.
     */
    public Contact(int id) {
        mId = id;
        mPhones = new Vector<Item>();
        mEmails = new Vector<Item>();
        mIms = new Vector<Item>();
        mPostals = new Vector<Item>();
        mOrgs = new Vector<Item>();
    }

    public Contact(int id, String displayName) {
        this(id);
        mDisplayName = displayName;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setPhoto(Drawable d) {
        mPhoto = d;
    }

    public Drawable getPhoto() {
        return mPhoto;
    }

    public void removeAllInfo() {
        mPhones.clear();
        mEmails.clear();
        mIms.clear();
        mPostals.clear();
        mOrgs.clear();
    }

    /**
     * Sums the five lists; for example, 2 phones and 1 email give 3.
     */
    public int getTotalItemCount() {
        return mPhones.size() + mEmails.size() + mIms.size() +
                mPostals.size() + mOrgs.size();
    }

    /**
     * Returns false for KIND_TAG or any unknown kind.
     */
    public boolean hasItem(int kind) {
        boolean has = false;
        switch (kind) {
            case Contact.KIND_PHONE:
                has = !mPhones.isEmpty();
                break;

            case Contact.KIND_EMAIL:
                has = !mEmails.isEmpty();
                break;

            case Contact.KIND_IM:
                has = !mIms.isEmpty();
                break;

            case Contact.KIND_POSTAL:
                has = !mPostals.isEmpty();
                break;

            case Contact.KIND_ORGANIZATION:
                has = !mOrgs.isEmpty();
                break;
        }

        return has;
    }

    public boolean hasPhone() {
        return hasItem(Contact.KIND_PHONE);
    }

    public boolean hasEmail() {
        return hasItem(Contact.KIND_EMAIL);
    }

    public boolean hasIm() {
        return hasItem(Contact.KIND_IM);
    }

    public boolean hasAddress() {
        return hasItem(Contact.KIND_POSTAL);
    }

    public boolean hasOrganization() {
        return hasItem(Contact.KIND_ORGANIZATION);
    }

    /**
     * Returns the contact's own vector, so a caller's changes alter this contact; returns null for
     * KIND_TAG or an unknown kind.
     */
    public Vector<Item> getItems(int kind) {
        Vector<Item> vector = null;
        switch (kind) {
            case Contact.KIND_PHONE:
                vector = mPhones;
                break;

            case Contact.KIND_EMAIL:
                vector = mEmails;
                break;

            case Contact.KIND_IM:
                vector = mIms;
                break;

            case Contact.KIND_POSTAL:
                vector = mPostals;
                break;

            case Contact.KIND_ORGANIZATION:
                vector = mOrgs;
                break;
        }
        return vector;
    }

    public Vector<Item> getPhones() {
        return getItems(Contact.KIND_PHONE);
    }

    public Vector<Item> getEmails() {
        return getItems(Contact.KIND_EMAIL);
    }

    public Vector<Item> getIms() {
        return getItems(Contact.KIND_IM);
    }

    public Vector<Item> getPostals() {
        return getItems(Contact.KIND_POSTAL);
    }

    public Vector<Item> getOrganizations() {
        return getItems(Contact.KIND_ORGANIZATION);
    }

    public void clearItems(int kind) {
        switch (kind) {
            case Contact.KIND_PHONE:
                mPhones.clear();
                break;

            case Contact.KIND_EMAIL:
                mEmails.clear();
                break;

            case Contact.KIND_IM:
                mIms.clear();
                break;

            case Contact.KIND_POSTAL:
                mPostals.clear();
                break;

            case Contact.KIND_ORGANIZATION:
                mOrgs.clear();
                break;
        }
    }

    public void clearPhones() {
        clearItems(Contact.KIND_PHONE);
    }

    public void clearEmails() {
        clearItems(Contact.KIND_EMAIL);
    }

    public void clearIms() {
        clearItems(Contact.KIND_IM);
    }

    public void clearAddresses() {
        clearItems(Contact.KIND_POSTAL);
    }

    public void clearOrganizations() {
        clearItems(Contact.KIND_ORGANIZATION);
    }

    /**
     * Routes by item.kind; an item of KIND_TAG or an unknown kind is not stored and its owner
     * stays unset. A null item throws.
     */
    public void addItem(Item item) {
        switch (item.kind) {
            case Contact.KIND_PHONE:
                addPhone(item);
                break;

            case Contact.KIND_EMAIL:
                addEmail(item);
                break;

            case Contact.KIND_IM:
                addIm(item);
                break;

            case Contact.KIND_POSTAL:
                addPostal(item);
                break;

            case Contact.KIND_ORGANIZATION:
                addOrganization(item);
                break;
        }
    }

    /**
     * There is no duplicate check, so the same item added twice appears twice. Adding it to
     * another contact overwrites owner but leaves it in this list.
     */
    public void addPhone(Item phone) {
        mPhones.add(phone);
        phone.owner = this;
    }

    public void addEmail(Item email) {
        mEmails.add(email);
        email.owner = this;
    }

    public void addIm(Item im) {
        mIms.add(im);
        im.owner = this;
    }

    public void addPostal(Item postal) {
        mPostals.add(postal);
        postal.owner = this;
    }

    public void addOrganization(Item org) {
        mOrgs.add(org);
        org.owner = this;
    }

    /**
     * These fields are package-private and set directly by code in this package; kind decides
     * which list addItem uses.
     */
    public static class Item {
        String label;
        String data;

        Contact owner;
        int kind;
        int type;

        View view;

        public Item() {

        }

        public Item(int k, int t, String l, String d) {
            kind = k;
            type = t;
            label = l;
            data = d;
        }
    }

    public static class ImItem extends Item {
        int protocol;

        public ImItem() {
            super();
        }

        public ImItem(int k, int t, String l, String d) {
            super(k, t, l, d);
        }
    }

    public static class PostalItem extends Item {
        String street;
        String pobox;
        String neighborhood;
        String city;
        String region;
        String postcode;
        String country;

        public PostalItem() {
            super();
        }

        public PostalItem(int k, int t, String l, String d) {
            super(k, t, l, d);
        }
    }

    public static class OrgItem extends Item {
        String company;
        String title;

        public OrgItem() {
            super();
        }

        public OrgItem(int k, int t, String l, String d) {
            super(k, t, l, d);
        }
    }

    public void print() {
        LOGD("--------------print--------------------");
        LOGD("id =====" + mId + " ,,,name ======" + mDisplayName);
        LOGD("--------------print phones-------------");
        printVector(mPhones);
        LOGD("--------------print emails-------------");
        printVector(mEmails);
        LOGD("--------------print ims----------------");
        printVector(mIms);
        LOGD("--------------print postals------------");
        printVector(mPostals);
        LOGD("--------------print orgs---------------");
        printVector(mOrgs);
    }

    /**
     * An OrgItem logs its company and title instead of data.
     */
    private void printVector(Vector<Item> vector) {
        for (int i = 0; i < vector.size(); i++) {
            Item item = vector.get(i);
            LOGD("label ======= " + item.label);
            if (item instanceof OrgItem) {
                LOGD("company ===== " + ((OrgItem) item).company);
                LOGD("title ====== " + ((OrgItem) item).title);
            } else {
                LOGD("data ===== " + item.data);
            }
        }
    }

    private static void LOGD(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
