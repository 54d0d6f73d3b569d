/*
 * Leaf JSON node holding raw text and a flag that decides whether toJson writes the text between
 * double quotes.
 */
package net.mellalor.sdk.util;

/**
 * 纯数据类节点
 * */
public final class JsonValue extends JsonNode {

	private String mVal;          // json文本的key - value 对应的val
	private boolean mIsStr;		// 是否带引号

	public JsonValue(String val) {
		super();
		mVal = val;
		mIsStr = false;
	}

	public JsonValue(String val, boolean isStr) {
		super();
		mVal = val;
		mIsStr = isStr;
	}

	public boolean isStr() {
		return mIsStr;
	}

	public void isStr(boolean isStr) {
		this.mIsStr = isStr;
	}

	public String value() {
		return mVal;
	}

	public void value(String val){
		mVal = val;
	}

	@Override
	public void toJson(StringBuilder sb) {

		// A null value writes nothing, not the word null.
		if(mVal == null)
			return;

		// The text is appended exactly as stored; no characters inside it are escaped.
		if(mIsStr){
			sb.append('"');
			sb.append(mVal);
			sb.append('"');
		}
		else {
			sb.append(mVal);
		}
	}

	@Override
	public JsonNode Clone() {
		// Strings are immutable, so sharing the reference still makes the copy independent.
		return new JsonValue(mVal, mIsStr);
	}
}
