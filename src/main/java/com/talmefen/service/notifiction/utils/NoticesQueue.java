package com.talmefen.service.notifiction.utils;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 一个消息的队列，可以将取出的item重新入队列。
 * 不在有效时间段内的item会被清除。
 *
 */
public class NoticesQueue
{
	private LinkedList<NoticeItemInfo> ls = new LinkedList<NoticeItemInfo>();

	/**
	 * Duplicates by equals() are dropped so a refetched feed does not queue the same notice twice.
	 */
	public void addNotice(NoticeItemInfo item){
		synchronized(ls){
			for(Iterator<NoticeItemInfo> it = ls.iterator(); it.hasNext();){
				NoticeItemInfo cur = it.next();
				if(cur.equals(item)){
					// 不添加相同的item到队列中去
					return;
				}
			}
			ls.addLast(item);
		}
	}
	
	public NoticeItemInfo popNotice(){
		// Size is read outside the lock; a concurrent pop can empty the list first, so the head is
		// re-read under the lock and null is returned when it is gone.
		if(ls.size() == 0)
			return null;
		
		synchronized(ls){
			NoticeItemInfo item = ls.peekFirst();
			if(item != null){
				ls.removeFirst();					
			}
			return item;
		}		
	}
	/**
	 * Despite the name this rotates the queue: the head moves to the tail, so repeated calls cycle
	 * through all items.
	 */
	public NoticeItemInfo peekNotice(){
		if(ls.size() == 0)
			return null;
		
		synchronized(ls){
			NoticeItemInfo item = ls.peekFirst();
			if(item != null){
				ls.removeFirst();	
				ls.addLast(item);
			}
			return item;
		}		
	}
	
	/**
	 * Removes items whose window does not contain millis and returns how many went; begin or end
	 * null throws.
	 */
	public int clearNotices(long millis){
		final Date d = new Date(millis);
		int cnt = 0;
		synchronized(ls){
			for(Iterator<NoticeItemInfo> it = ls.iterator(); it.hasNext();){
				NoticeItemInfo cur = it.next();
				if(cur.begin.after(d) || cur.end.before(d)){
					it.remove();
					cnt++;
				}
			}			
		}
		return cnt;
	}

	public int getCount(){
		synchronized (ls) {
			return ls.size();
		}
	}

}
