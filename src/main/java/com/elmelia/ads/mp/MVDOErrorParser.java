/*
 * Turns an error XML string into MVDOErrorData by walking pull-parser events while remembering the
 * current element name. Text inside errorCode or errorReason, matched in any letter case, fills
 * the matching field.
 */
package com.elmelia.ads.mp;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MVDOErrorParser {
	public static MVDOErrorData parseError(String xmlString) throws XmlPullParserException, IOException{
		
		MVDOErrorData result = new MVDOErrorData();
		
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware( true );
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput( new StringReader ( xmlString ) );
		int eventType = xpp.getEventType();

		// This is reset at every end tag, so whitespace between elements is ignored. For
		// <e><errorCode>42</errorCode></e>, the code becomes "42". A repeated element overwrites
		// the earlier value, and a missing one leaves its field null.
		String currentTag = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {

			switch (eventType) {
			case XmlPullParser.START_TAG:
				try {
					currentTag = xpp.getName();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case XmlPullParser.END_TAG:
				currentTag = null;
				break;

			case XmlPullParser.TEXT:
				
				if("errorCode".equalsIgnoreCase(currentTag)){
					result.setErrorCode(xpp.getText());
				}else if("errorReason".equalsIgnoreCase(currentTag)){
					result.setErrorMessage(xpp.getText());
				}
				
				break;
				
			default:
				break;
			}

			eventType = xpp.next();
		}
		
		return result;
	}
}
