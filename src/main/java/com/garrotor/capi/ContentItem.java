/*
 * Holds one feed story's fields and its media list. Channel fills it through the setters, and
 * ContentModel stores it as Parcel bytes. writeToParcel and the Parcel constructor handle the same
 * fields in the same order, and duplicate reuses that pair to make an independent copy. Equality
 * and hashing look only at the external id, or at the title when there is no id.
 */
package com.garrotor.capi;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One story of a display block's feed, with its media.
 */
public class ContentItem implements Parcelable {

    private String title;
    private String body;
    private String link;
    /**
     * Null when the feed gave no readable date.
     */
    private Date pubDate;
    private String creator;
    private String externalId;
    private String type;
    private String partnerModuleName;
    private String partnerModuleId;
    private String adCelAnnotate;
    /**
     * 0 when the feed gave no usable block id.
     */
    private int displayBlockId;
    private int highlightPosition;
    private boolean premium;
    private boolean sponsored;
    /**
     * Starts empty, never null from the constructors. Channel appends media straight to the list
     * that getMediaItems returns.
     */
    private List<MediaItem> mediaItems = new ArrayList<MediaItem>();

    public ContentItem() {
    }

    /**
     * Must read exactly the types and order that writeToParcel writes, because one mismatch shifts
     * every later field.
     */
    protected ContentItem(Parcel in) {
        title = in.readString();
        body = in.readString();
        link = in.readString();
        long date = in.readLong();
        // -1 stands for a missing date, and any negative value reads back as null.
        pubDate = date < 0 ? null : new Date(date);
        creator = in.readString();
        externalId = in.readString();
        type = in.readString();
        partnerModuleName = in.readString();
        partnerModuleId = in.readString();
        adCelAnnotate = in.readString();
        displayBlockId = in.readInt();
        highlightPosition = in.readInt();
        // Booleans travel as ints: 1 for true, 0 for false.
        premium = in.readInt() != 0;
        sponsored = in.readInt() != 0;
        // Fills the list created by the field initializer, building new MediaItem objects through
        // MediaItem.CREATOR.
        in.readTypedList(mediaItems, MediaItem.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(body);
        dest.writeString(link);
        // Writes -1 for a missing date, which the Parcel constructor turns back into null.
        dest.writeLong(pubDate == null ? -1 : pubDate.getTime());
        dest.writeString(creator);
        dest.writeString(externalId);
        dest.writeString(type);
        dest.writeString(partnerModuleName);
        dest.writeString(partnerModuleId);
        dest.writeString(adCelAnnotate);
        dest.writeInt(displayBlockId);
        dest.writeInt(highlightPosition);
        dest.writeInt(premium ? 1 : 0);
        dest.writeInt(sponsored ? 1 : 0);
        dest.writeTypedList(mediaItems);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by the platform when unparcelling, and by ContentModel.readItems to decode stored rows.
     */
    public static final Creator<ContentItem> CREATOR = new Creator<ContentItem>() {
        @Override
        public ContentItem createFromParcel(Parcel in) {
            return new ContentItem(in);
        }

        @Override
        public ContentItem[] newArray(int size) {
            return new ContentItem[size];
        }
    };

    /** A copy that can be changed (e.g. its highlight position) without touching this item. */
    public ContentItem duplicate() {
        Parcel parcel = Parcel.obtain();
        try {
            // Writes to a parcel and reads back from it, so the copy gets its own media list and
            // MediaItem objects. The finally block recycles the parcel even if reading fails.
            writeToParcel(parcel, 0);
            // Rewinds to the start so that the constructor reads from the first field.
            parcel.setDataPosition(0);
            return new ContentItem(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /** The same story: same external id, or same title when there is no id. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ContentItem)) {
            return false;
        }
        ContentItem other = (ContentItem) o;
        // Items with id "a" are equal whatever their titles, and an item with an id never equals
        // one without. Two items without ids compare their titles, where two null titles count as
        // equal. highlightPosition is ignored, so a duplicate with a new position still equals its
        // original.
        return externalId != null ? externalId.equals(other.externalId)
                : other.externalId == null && TextUtils.equals(title, other.title);
    }

    @Override
    public int hashCode() {
        // Follows equals: the hash of the id, otherwise of the title, otherwise 0.
        return externalId != null ? externalId.hashCode() : (title == null ? 0 : title.hashCode());
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    /** The item's kind from the feed: "web" (a link to a page), "gallery", or none for a story. */
    public void setType(String type) {
        this.type = type;
    }

    public boolean isWeb() {
        // Exact and case-sensitive, so "Web" counts as neither web nor gallery.
        return "web".equals(type);
    }

    public boolean isGallery() {
        return "gallery".equals(type);
    }

    public String getPartnerModuleName() {
        return partnerModuleName;
    }

    public void setPartnerModuleName(String partnerModuleName) {
        this.partnerModuleName = partnerModuleName;
    }

    public String getPartnerModuleId() {
        return partnerModuleId;
    }

    public void setPartnerModuleId(String partnerModuleId) {
        this.partnerModuleId = partnerModuleId;
    }

    /** The item's ad annotation, or null when it has none or it is not valid JSON. */
    public JsObject getAdCelAnnotateObject() {
        // An empty or null annotation gives null without parsing. Otherwise the text is parsed
        // anew on every call.
        if (TextUtils.isEmpty(adCelAnnotate)) {
            return null;
        }
        try {
            return new JsObject(adCelAnnotate);
        } catch (JSONException e) {
            Logger.logDebug("Invalid adCel annotation: " + e.getMessage());
            return null;
        }
    }

    public void setAdCelAnnotate(String adCelAnnotate) {
        this.adCelAnnotate = adCelAnnotate;
    }

    public int getDisplayBlockId() {
        return displayBlockId;
    }

    public void setDisplayBlockId(int displayBlockId) {
        this.displayBlockId = displayBlockId;
    }

    /** 1-based position in the lead block's list when this is a highlighted item; 0 = none. */
    public int getHighlightPosition() {
        return highlightPosition;
    }

    public void setHighlightPosition(int highlightPosition) {
        this.highlightPosition = highlightPosition;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public boolean isSponsored() {
        return sponsored;
    }

    public void setSponsored(boolean sponsored) {
        this.sponsored = sponsored;
    }

    /**
     * Returns the live list, not a copy, so changes show in this item and in what writeToParcel
     * stores.
     */
    public List<MediaItem> getMediaItems() {
        return mediaItems;
    }

    public void setMediaItems(List<MediaItem> mediaItems) {
        this.mediaItems = mediaItems;
    }
}
