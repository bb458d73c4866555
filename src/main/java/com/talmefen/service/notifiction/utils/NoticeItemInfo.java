/*
 * Holds one notice, filled by XmlUtil's parser or the two static factories: id, type, validity
 * window, texts and display settings. equals and hashCode cover only id, type, begin, end, title,
 * content and detail, so notices that differ only in colours, position, interval, duration or URL
 * count as the same; NoticesQueue.addNotice relies on this to skip duplicates.
 */
package com.talmefen.service.notifiction.utils;

import android.graphics.Color;

import java.util.Date;

/**
 * 一条消息的数据结构
 */
public class NoticeItemInfo
{
	public static final int NOTICE_SIMPLE = 2;
	public static final int NOTICE_MARQUEE = 3;
	
	public int id;
	public int type ;
	public Date begin;
	public Date end;

	public String title = "";
	public String content = "";
	public String detail = "";
	/**
	 * This colour's own alpha is 153 of 255, about 60%, separate from bj_alpha below.
	 */
	public int bj_color = Color.argb(153, 201, 165, 45);   	//ARGB颜色值
	public int text_color = Color.rgb(0, 0, 0);				//ARGB颜色值
	/**
	 * -1 marks a value not set; the XML parser overwrites interval (default 0 there) but never
	 * duration.
	 */
	public int interval = -1;
	public int duration = -1;
	public int position;									//在屏幕中显示的位置
	public float bj_alpha = 0.8f;							//背景透明度
	public String action_url = null;						//url地址

	/**
	 * Shared counter for getDefNodify ids: the first call gets 0, the next 1, and so on.
	 */
	static int count;

	public static NoticeItemInfo getTestNodify() {
		NoticeItemInfo noti = new NoticeItemInfo();
		noti.id = 0;
		// 3 is the value of NOTICE_MARQUEE.
		noti.type = 3;
		noti.title = "Notice";
		noti.content = "欢迎使用TVA IPTV/OTT系统，通知通告系统采用不同的方式方法，会引起不同的性能对比，如果设备不具备比较高的性能，那么只能采用普通的方法，通过休眠来降低处理器利用率，但是也会造成滚动的效果不够流畅，这种情况是性能和效果的协调！";
		noti.detail = "Hello world!";
		noti.position = 3;
		return noti;
	}
	
	public static NoticeItemInfo getDefNodify() {
		NoticeItemInfo noti = new NoticeItemInfo();
		noti.id = count++;
		noti.type = 3;
		noti.title = "Notice";
		noti.content = "Hello!";
		noti.position = 3;
		return noti;
	}

	
	@Override
	public String toString() {
		return "NoticeItemInfo [title=" + title + ", content=" + content
				+ ", interval=" + interval + ", duration " + duration + ", pos=" + position + ", type=" + type + ", begin="
				+ begin + ", end=" + end + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 31-multiplier hash over the same seven fields equals compares; a null field adds 0.
		result = prime * result + ((begin == null) ? 0 : begin.hashCode());
		result = prime * result + ((content == null) ? 0 : content.hashCode());
		result = prime * result + ((detail == null) ? 0 : detail.hashCode());
		result = prime * result + ((end == null) ? 0 : end.hashCode());
		result = prime * result + id;
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + type;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NoticeItemInfo other = (NoticeItemInfo) obj;
		if (begin == null) {
			if (other.begin != null)
				return false;
		} else if (!begin.equals(other.begin))
			return false;
		if (content == null) {
			if (other.content != null)
				return false;
		} else if (!content.equals(other.content))
			return false;
		if (detail == null) {
			if (other.detail != null)
				return false;
		} else if (!detail.equals(other.detail))
			return false;
		if (end == null) {
			if (other.end != null)
				return false;
		} else if (!end.equals(other.end))
			return false;
		if (id != other.id)
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		if (type != other.type)
			return false;
		return true;
	}
	
	
	
}
