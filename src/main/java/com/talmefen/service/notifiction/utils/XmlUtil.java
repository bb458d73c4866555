/*
 * Turns an XML document into NoticeItemInfo objects: the public parseData reads the whole stream
 * into a string, logs it, and hands it to a SAX handler that builds one item per data element. The
 * handler's list is created in startDocument and filled in startElement, so it stays null when
 * parsing never starts. Attribute helpers supply defaults for missing or non-numeric values.
 */
package com.talmefen.service.notifiction.utils;

import android.util.Log;
import android.util.Xml;

import com.talmefen.service.notification.NotificationService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;

public class XmlUtil
{
	/**
	 * 从一个XML输入流里面获取数据进行解析，并返回一个Model列表
	 */
	public static ArrayList<NoticeItemInfo> parseData(InputStream inS){
		
		// A null stream gives an empty list, while an empty or unreadable one reaches the string
		// parser and yields null, so callers must handle both.
		if(inS == null){
			return new ArrayList<NoticeItemInfo>(20);
		}		
		String stringIn = getStreamString(inS);
		
		NoticeXmlParser inst = new NoticeXmlParser();
		
		Log.v("Talmefen", "talmefen xml string: "+stringIn);

		return inst.parseData(stringIn);
	}
	
	
	/**
	 * Long.parseLong throws NumberFormatException on null too, so a missing attribute also falls
	 * back to def, with a warning logged.
	 */
	private static long safeLong(String v, long def){
		long result = def;
		try{
			result = Long.parseLong(v);
		}catch(NumberFormatException e){
			Log.w("XmlUtil", "safeLong parse "+v+",  meet "+e.getLocalizedMessage());
		}
		return result;
	}
	
	private static String safeString(String v, String def){
		return v == null ? def : v;
	}
	
	/**
	 * Looks the attribute up with an empty namespace; any parse failure, including overflow,
	 * leaves def.
	 */
	public static long optXmlAttrsLong(XmlPullParser xpp, String name, long def)
	  {
	      long res = def;
	      String val = xpp.getAttributeValue("", name);
	      if(null != val){
	          try{
	              res = Long.parseLong(val);
	          }
	          catch(Exception ignore){}
	      }
	      return res;
	  }
	  
	  public static String optXmlAttrsString(XmlPullParser xpp, String name, String def)
	  {
	      String val = xpp.getAttributeValue("", name);
	      if(null == val){
	          val = def;
	      }
	      return val;
	  }
	
	private static String getStreamString(InputStream inS){
		if(inS == null)
			return "";
		try{
			BufferedReader rd = new BufferedReader(new InputStreamReader(inS));
			StringBuilder sb = new StringBuilder();
			String curLine;
			
			// readLine strips line endings, so each line is rejoined with a newline.
			while( (curLine = rd.readLine()) != null){
				sb.append(curLine+"\n");
			}
			
			rd.close();
			
			return sb.toString();
		}catch(IOException e){
			return null;
		}
		
	}
	
	private static class NoticeXmlParser extends DefaultHandler{
		private ArrayList<NoticeItemInfo> ret = null;
		private NoticeItemInfo info;
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			super.characters(ch, start, length);
		}
		@Override
		public void endDocument() throws SAXException
		{
			super.endDocument();
		}
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			super.endElement(uri, localName, qName);
		}
		@Override
		public void startDocument() throws SAXException
		{
			// ret is null until here, which is what keeps startElement from collecting items
			// outside a document.
			ret = new ArrayList<NoticeItemInfo>(5);
			super.startDocument();
		}
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException
		{
			try
			{
				// Only elements whose qualified name is data become notices; other elements pass
				// through untouched.
				boolean talmefen = "data".equals(qName);
				if(talmefen && ret != null){
					info = new NoticeItemInfo();
					
					info.id = (int) safeLong(attributes.getValue("id"), 0);
					info.type = (int) safeLong(attributes.getValue("type"), 1);
					String timeFormat = "yyyy/MM/dd HH:mm:ss";
					SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
					// The attribute carries a two-digit year, so 20 is prefixed to fit the yyyy
					// pattern; a missing attribute becomes the text 20null, which fails to parse
					// and drops the item.
					info.begin = sdf.parse("20"+attributes.getValue("begin"));
					info.end = sdf.parse("20"+attributes.getValue("end"));
					info.action_url = attributes.getValue("url");
					info.title = safeString(attributes.getValue("title"), "");
					info.content = safeString(attributes.getValue("content"), "");
					info.interval = (int) safeLong(attributes.getValue("interval"), 0);
					info.position = (int) safeLong(attributes.getValue("position"), 1);
					// Without a text_color the text gets the default colour set here.
					if((attributes.getValue("text_color") != null) && attributes.getValue("text_color").toString().length() > 1){
						// 颜色形如"#RRGGBB"，去掉'#'并补上不透明的alpha
						BigInteger bigInt = new BigInteger("FF" + attributes.getValue("text_color").toString().substring(1), 16);
						// Example: #00FF00 gives hex FF00FF00, read as 4278255360, and the int
						// cast wraps it to -16711936, the same bits as an opaque ARGB colour.
						info.text_color = (int) Long.parseLong(bigInt.toString());
					}else{
						info.text_color = (int) 0xFF009FFF;
					}
					if((attributes.getValue("bj_color") != null) && attributes.getValue("bj_color").toString().length() > 1){
						BigInteger bigInt = new BigInteger("FF" + attributes.getValue("bj_color").toString().substring(1), 16);
						info.bj_color = (int) Long.parseLong(bigInt.toString());
					}else{
						info.bj_color = (int) 0xEF005AFF;
					}
					// A missing bj_transparency keeps the field's default; a malformed one throws here,
					// after all other fields are set, and the item is not added.
					if(attributes.getValue("bj_transparency") != null){
						info.bj_alpha = Float.parseFloat(attributes.getValue("bj_transparency"));
					}
					// Added last, so an element that throws on any attribute above is left out
					// entirely.
					ret.add(info);
						
				}
			}
			catch (Exception e)
			{
				// Catching here means one bad element is logged and skipped while the rest of the
				// document still parses.
				Log.d("TalmefenNotificationService", "接口参数异常 : "+e.getLocalizedMessage());
				e.printStackTrace();
			}
			
			
			super.startElement(uri, localName, qName, attributes);
		}
		
		/**
		 * 一个简单方法来解析一个inputstream
		 */
		public ArrayList<NoticeItemInfo> parseData(InputStream baseXml){
			
			ret = null;
			
			try{
				Xml.parse(baseXml, Xml.Encoding.UTF_8, this);
			}catch(IOException e){
				e.printStackTrace();
			}catch(SAXException e){
				e.printStackTrace();
			}
			
			return ret;
		}
		
		/**
		 * 解析一个xml文档字符串
		 * @param xmlText
		 */
		public ArrayList<NoticeItemInfo> parseData(String xmlText){
			
			ret = null;
			
			if(xmlText == null || xmlText.length() == 0)
				return ret;
			
			try{
				// A SAX error is logged through NotificationService and the list built up to the
				// failing point is returned, or null if startDocument was never reached.
				Xml.parse(xmlText, this);
			}catch(SAXException e){
				NotificationService.log("parseData meet: "+e.getLocalizedMessage());
			}
			
			return ret;
		}		
	
	}
}
