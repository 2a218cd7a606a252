/*
 * Holds one section of the content tree: its ids, ordering, presentation strings, flags and child
 * sections. It can pass a whole subtree through an Android Parcel. writeToParcel and the Parcel
 * constructor form a pair: the constructor reads each field back in exactly the order it was
 * written, with the booleans carried as ints and the children handled recursively through CREATOR.
 * Equality and hashing look only at the id, so a copy rebuilt from a parcel matches its original
 * in lists and maps.
 */
package com.garrotor.capi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A section of the content hierarchy (news, headline, video, saved photos, breaking news, live
 * streaming, static link, weather...). Blocks nest: the root block holds the menu's sections.
 */
public class DisplayBlock implements Parcelable {

    /**
     * The only input to equals and hashCode; changing it while the block sits in a hash-based
     * collection leaves the block filed under its old hash.
     */
    private int id;
    /**
     * Set to the enclosing block's id when the hierarchy is parsed; the root block keeps the
     * default 0.
     */
    private int parentId;
    private int adCategoryId;
    private int displayOrder;
    private int highlightPosition;
    private String name;
    private String type;
    private String contentType;
    private String iconStyle;
    private String partnerModuleId;
    private String xmlUrl;
    private boolean headline;
    private boolean inlineAdunit;
    /**
     * Created with the object so that the Parcel constructor can hand it to readTypedList and the
     * hierarchy parser can add children to it directly.
     */
    private List<DisplayBlock> displayBlocks = new ArrayList<DisplayBlock>();

    public DisplayBlock() {
    }

    /**
     * Must read in exactly the order writeToParcel writes; a field added to one side but not the
     * other shifts every later value, and the nested children would then be read from the wrong
     * bytes.
     */
    protected DisplayBlock(Parcel in) {
        id = in.readInt();
        parentId = in.readInt();
        adCategoryId = in.readInt();
        displayOrder = in.readInt();
        highlightPosition = in.readInt();
        name = in.readString();
        type = in.readString();
        contentType = in.readString();
        iconStyle = in.readString();
        partnerModuleId = in.readString();
        xmlUrl = in.readString();
        // Any non-zero int reads as true, matching the 1/0 written for the flags.
        headline = in.readInt() != 0;
        inlineAdunit = in.readInt() != 0;
        // Fills the already created list, building each child through CREATOR, which calls this
        // constructor again, so the whole subtree is restored depth first.
        in.readTypedList(displayBlocks, CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(parentId);
        dest.writeInt(adCategoryId);
        dest.writeInt(displayOrder);
        dest.writeInt(highlightPosition);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(contentType);
        dest.writeString(iconStyle);
        dest.writeString(partnerModuleId);
        dest.writeString(xmlUrl);
        dest.writeInt(headline ? 1 : 0);
        dest.writeInt(inlineAdunit ? 1 : 0);
        // Writes the child count and then each child through its own writeToParcel, so one call
        // serializes the full subtree below this block.
        dest.writeTypedList(displayBlocks);
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so there are no special contents to flag.
        return 0;
    }

    /**
     * Parcelable requires this factory; the constructor also passes it to readTypedList to rebuild
     * each child.
     */
    public static final Creator<DisplayBlock> CREATOR = new Creator<DisplayBlock>() {
        @Override
        public DisplayBlock createFromParcel(Parcel in) {
            return new DisplayBlock(in);
        }

        @Override
        public DisplayBlock[] newArray(int size) {
            return new DisplayBlock[size];
        }
    };

    /** Blocks are the same section when their ids match (a parcelled copy equals its original). */
    @Override
    public boolean equals(Object o) {
        // Name, type, flags and children are ignored, so two blocks with the same id but different
        // contents are equal; a null argument fails instanceof and yields false.
        return o instanceof DisplayBlock && ((DisplayBlock) o).id == id;
    }

    @Override
    public int hashCode() {
        // Returns the id itself, which agrees with equals: equal ids give equal hashes.
        return id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getAdCategoryId() {
        return adCategoryId;
    }

    public void setAdCategoryId(int adCategoryId) {
        this.adCategoryId = adCategoryId;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    /** 1-based position of this block's highlighted item in the lead block's list; 0 = none. */
    public int getHighlightPosition() {
        return highlightPosition;
    }

    public void setHighlightPosition(int highlightPosition) {
        this.highlightPosition = highlightPosition;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setIconStyle(String iconStyle) {
        this.iconStyle = iconStyle;
    }

    public void setPartnerModuleId(String partnerModuleId) {
        this.partnerModuleId = partnerModuleId;
    }

    public String getXmlUrl() {
        return xmlUrl;
    }

    public void setXmlUrl(String xmlUrl) {
        this.xmlUrl = xmlUrl;
    }

    public boolean isHeadline() {
        return headline;
    }

    public void setHeadline(boolean headline) {
        this.headline = headline;
    }

    public boolean isInlineAdunit() {
        return inlineAdunit;
    }

    public void setInlineAdunit(boolean inlineAdunit) {
        this.inlineAdunit = inlineAdunit;
    }

    /**
     * Returns the block's own list rather than a copy, so adding to it changes this block's
     * children.
     */
    public List<DisplayBlock> getDisplayBlocks() {
        return displayBlocks;
    }
}
