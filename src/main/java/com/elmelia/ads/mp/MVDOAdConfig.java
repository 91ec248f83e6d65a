/*
 * Holds an ad's HTML markup and an MRAID flag, and implements Parcelable so the pair can be
 * written to a Parcel and rebuilt from it.
 */
package com.elmelia.ads.mp;

import android.os.Parcel;
import android.os.Parcelable;

class MVDOAdConfig implements Parcelable {

	private String adHtml;
	private boolean isMraid = false;

	public MVDOAdConfig() {
	}

	public boolean isMraid() {
		return isMraid;
	}

	public void setMraid(boolean isMraid) {
		this.isMraid = isMraid;
	}

	public String getAdHtml() {
		return adHtml;
	}

	public void setAdHtml(String adHtml) {
		this.adHtml = adHtml;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(adHtml);
		dest.writeByte((byte) (isMraid ? 1 : 0));
	}

	/**
	 * Reads fields in the order writeToParcel wrote them, the string first and then the flag byte;
	 * any nonzero byte reads as true.
	 */
	public MVDOAdConfig(Parcel source) {
		adHtml = source.readString();
		isMraid = source.readByte() != 0;
	}

	public static Creator<MVDOAdConfig> CREATOR = new Creator<MVDOAdConfig>() {

		@Override
		public MVDOAdConfig createFromParcel(Parcel source) {
			return new MVDOAdConfig(source);
		}

		@Override
		public MVDOAdConfig[] newArray(int size) {
			return new MVDOAdConfig[size];
		}
	};
}
