/*
 * Base of a JSON node tree whose defaults act as a leaf with no value: get returns null, and the
 * set methods and value(String) throw UnsupportedOperationException until a subclass overrides
 * them. The typed accessors all parse the text from value() and fall back to false or 0 when it is
 * null, empty or unparsable. toJson(StringBuilder) writes the node's text, and toJson() and
 * toString() build on it.
 */
package net.mellalor.sdk.util;

/**
 * Json节点基类.
 * */
public abstract class JsonNode {

	public JsonNode() {

	}

	/**
	 * 深拷贝节点
	 */
	public abstract JsonNode Clone();

	/**
	 * 判断是否有子节点
	 * */
	public boolean hasChild() {
		return false;
	};

	/**
	 * 获取当前节点的值
	 *
	 * @return 值
	 * */
	public String value() {
		return null;
	}

	/**
	 * 将当前类转为bool类型，如果是null 或则字符串等无法转为bool的类型，则认为是false
	 */
	public boolean boolValue(){
		String text = value();
		if(text == null || text.isEmpty())
			return false;
		// parseBoolean ignores case, so "TRUE" gives true and any other text, such as "1", gives
		// false.
		return Boolean.parseBoolean(text);
	}

	/**
	 * 将当前类转为整形，如果是null 或则字符串等无法转为数值的类型，则认为用0替代返回
	 */
	public int intValue(){
		String text = value();
		if(text == null || text.isEmpty())
			return 0;
		try{
			// Parse failures map to 0; for example "3.5" gives 0 and "007" gives 7.
			return Integer.parseInt(text);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 将当前类转为长整形，如果是null 或则字符串等无法转为数值的类型，则认为用0替代返回
	 */
	public long longValue(){
		String text = value();
		if(text == null || text.isEmpty())
			return 0;
		try {
			return Long.parseLong(text);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 将当前类转为单精度浮点型，如果是null 或则字符串等无法转为数值的类型，则认为用0替代返回
	 */
	public float floatValue(){
		String text = value();
		if(text == null || text.isEmpty())
			return 0;
		try {
			return Float.parseFloat(text);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 将当前类转为双精度浮点型，如果是null 或则字符串等无法转为数值的类型，则认为用0替代返回
	 */
	public double doubleValue(){
		String text = value();
		if(text == null || text.isEmpty())
			return 0;
		try {
			return Double.parseDouble(text);
		} catch (Exception e) {
			return 0;
		}
	}

    /**
	 *
	 * 获取指定key的子节点
	 * @param key
	 *            要获取的子节点名称
	 * @return 获取到的子节点
	 */
	public JsonNode get(String key) {
		return null;
	}

	/**
	 * 获取指定索引的子节点
	 *
	 * @param idx
	 *            索引值
	 * @return 获取到的子节点
	 */
	public JsonNode get(int idx) {
		return null;
	}

	/**
	 * 添加一个指定key的子节点, 如果存在同名key覆盖，否则添加。
	 * */
	public void set(String key, JsonNode value){
		throw new UnsupportedOperationException();
	}

	/**
	 * 在指定索引添加一个子节点, 该方法主要对JsonArray有效
	 * */
	public void set(int index, JsonNode value){
		throw new UnsupportedOperationException();
	}

	/**
	 * 设置当前节点的值
	 * */
	public void value(String val){
		throw new UnsupportedOperationException();

	}

	/**
	 * 构建出对应的json字符
	 * */
	public void toJson(StringBuilder sb) {

		// A node whose value is null writes nothing at all, not the word null.
		String val = value();
		if(val == null)
			return;

		sb.append(val);
	}

	/**
	 * 构建出对应的json字符
	 * */
	public String toJson() {
		// 256 is only the starting capacity; the builder grows for longer output.
		StringBuilder sb=new StringBuilder(256);
		toJson(sb);
		return sb.toString();
	}

	@Override
	public String toString() {
		return toJson();
	}
}
