/*
 * Holds one video as strings, except for two boolean flags. It is Serializable so that a whole
 * ArrayList of these can travel in Intent extras between the feed grids and
 * ShortVideoPlayActivity, both ways.
 */
package com.valmelia.bean;

import java.io.Serializable;

/**
 * One short video of a feed, as the backend's content rows give it.
 */
public class shortvideoInfo implements Serializable {
	/**
	 * Serialized instances carry this value. Changing it makes earlier serialized forms unreadable
	 * by this class.
	 */
	private static final long serialVersionUID = 1L;
	private String videoId;
	private String name;
	private String url;
	private String videoImg;
	private String creatTime;
	private String userId;
	private String userName;
	private String headPortrait;
	private String typeId;
	private String typeName;
	private String editionId;
	private String editionName;
	/**
	 * The counts are kept as the text received, not as numbers. ShortVideoPlayActivity.parse
	 * stores "" when a key is null or missing.
	 */
	private String likeNumber;
	private String commentNumber;
	private String shareNumber;
	private String jumpUrl;
	/**
	 * Both flags are false unless the row holds true for them.
	 */
	private boolean concern;
	private boolean like;

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	/**
	 * The player shows this above the video.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Passed unchanged to VideoView.setVideoPath, so it must be a path or URL the platform player
	 * can open.
	 */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getVideoImg() {
		return videoImg;
	}

	public void setVideoImg(String videoImg) {
		this.videoImg = videoImg;
	}

	public void setCreatTime(String creatTime) {
		this.creatTime = creatTime;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * RunApp prints this for each grid cell.
	 */
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getHeadPortrait() {
		return headPortrait;
	}

	public void setHeadPortrait(String headPortrait) {
		this.headPortrait = headPortrait;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public void setEditionId(String editionId) {
		this.editionId = editionId;
	}

	public void setEditionName(String editionName) {
		this.editionName = editionName;
	}

	public void setLikeNumber(String likeNumber) {
		this.likeNumber = likeNumber;
	}

	public void setCommentNumber(String commentNumber) {
		this.commentNumber = commentNumber;
	}

	public void setShareNumber(String shareNumber) {
		this.shareNumber = shareNumber;
	}

	public void setJumpUrl(String jumpUrl) {
		this.jumpUrl = jumpUrl;
	}

	public void setConcern(boolean concern) {
		this.concern = concern;
	}

	public void setLike(boolean like) {
		this.like = like;
	}
}
