/*
 * Holds one chat message for Gson, which fills the private fields by reflection from the JSON keys
 * named in each @SerializedName, so the Java names can differ from the keys. A key absent from the
 * input leaves its field null. The accessors only get and set, with no checks or conversion.
 */
package com.galletec.deary.importModule.utils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InstaMessage {

	/**
	 * The timestamp stays the raw JSON string; nothing here parses it or applies a time zone.
	 */
	@SerializedName("created_at")
	private String createdAt;

	@SerializedName("media")
	private String media;

	@SerializedName("media_owner")
	private String mediaOwner;

	@SerializedName("text")
	private String text;

	@SerializedName("sender")
	private String sender;

	@SerializedName("media_share_url")
	private String mediaShareUrl;

	@SerializedName("media_share_caption")
	private String mediaShareCaption;

	/**
	 * This is null, not an empty list, when the input has no likes key.
	 */
	@SerializedName("likes")
	private List<LikesItem> likes;

	@SerializedName("story_share")
	private String storyShare;

	public void setMediaShareCaption(String mediaShareCaption) {this.mediaShareCaption = mediaShareCaption;}

	public String getMediaShareCaption(){return this.mediaShareCaption;}

	public void setSender(String sender){this.sender = sender;}

	public String getSender(){return this.sender;}

	public void setMediaOwner(String mediaOwner){this.mediaOwner = mediaOwner;}

	public String getMediaOwner(){return this.mediaOwner;}

	public void setCreatedAt(String createdAt){this.createdAt = createdAt;}

	public String getCreatedAt() {return this.createdAt;}

	public void setMedia(String media) {this.media = media;}

	public String getMedia(){return this.media;}

	public void setText(String text){this.text = text;}

	public String getText () {return this.text;}

	public void setMediaShareUrl(String mediaShareUrl){this.mediaShareUrl = mediaShareUrl;}

	public String getMediaShareUrl() {return this.mediaShareUrl;}

	public void setLikes(List<LikesItem> likes){this.likes = likes;}

	public List<LikesItem> getLikes() {return this.likes;}

    public String getStoryShare() {
        return storyShare;
    }

    public void setStoryShare(String storyShare) {
        this.storyShare = storyShare;
    }
}
