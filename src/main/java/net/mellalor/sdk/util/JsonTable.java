/*
 * Holds a JSON node that keeps positional elements in a growable array and named members in a
 * separately chained hash table, so one instance can carry both kinds. The string constructor
 * scans text character by character, keeping a stack of parent tables so nested brackets become
 * child tables. Named writes go through insert and positional writes through add or insert, and
 * each structural change bumps mVersion. The values iterator and HashIterator check mVersion to
 * detect changes made outside them. toJson writes the array elements and then the table members,
 * and uses braces when any member exists and square brackets otherwise.
 */
package net.mellalor.sdk.util;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Spliterator;
import java.util.Stack;

/**
 * Map methods that take keys see only the table part, while size, isEmpty, containsValue, values
 * and clear cover both parts.
 */
public class JsonTable extends JsonNode implements Map<String, JsonNode>, Cloneable {
	
	/**
	 * Only indices below mArrSize are meaningful, and the array is created lazily by resizeArray.
	 */
	private JsonNode []mArray;
	/**
	 * Each bucket heads a singly linked chain, and a key lands in bucket (hashCode & 0x7FFFFFFF) %
	 * mTable.length.
	 */
	private Node [] mTable;
	/**
	 * The three views are created on first request and then cached, and they read this instance's
	 * state directly.
	 */
	private transient Set<Map.Entry<String, JsonNode>> mEntrySet;
	private transient Set<String> mKeySet;
	private transient Collection<JsonNode> mValues;
	
    /**
     * Number of used slots in mArray, which may be smaller than its length.
     */
    private int mArrSize = 0;
    /**
     * Number of nodes across all chains, and insert compares it with the bucket count to decide
     * when to grow.
     */
    private int mTbSize = 0;
    /**
     * Incremented on structural changes, so iterators can compare it with their snapshot and throw
     * ConcurrentModificationException.
     */
    private int mVersion = 0;

    /**
     * Both arguments are capacities only, and the counts start at zero. A non-positive capacity
     * leaves that part null until first use, and a table capacity is rounded through
     * HashHelpers.GetPrime.
     */
    public JsonTable(int arrSize, int tbSize){
    	this.mArrSize = 0; 
    	this.mTbSize = 0; 
    	
    	if(arrSize > 0){
    		mArray = new JsonNode[arrSize];
    	}
    	
    	if(tbSize > 0){
    		mTable = new Node[HashHelpers.GetPrime(tbSize)];
    	}
    }
    
    public JsonTable() {
        this(0, 0);
    }
    
    /**
     * 从JSON字符串解析
     */
    public JsonTable(String json) {
    	// Null or empty text leaves an empty instance.
    	if (json == null) {
    		return;
    	}
    	int length = json.length();
    	if (length < 1) {
    		return;
    	}
    	// Holds the tables enclosing the currently open bracket. The outermost bracket binds to
    	// this instead of creating a child.
    	Stack<JsonTable> stack = new Stack<>();
    	char[] chars = json.toCharArray();
    	// 上一个字符是转义符
    	boolean escaped = false;
    	// 当前所在字符串的引号，'\0'表示不在字符串中
    	char quote = '\0';
    	// 是否还有待加入的值
    	boolean pending = true;
    	// start marks where the current unquoted token or quoted string begins. For example, in
    	// {"a":1,"b":[2,"x"]} this gets a="1" as raw text and b as a child table holding raw "2"
    	// and quoted "x".
    	int start = 0;
    	JsonTable table = null;
    	String key = null;
    	String str = null;
    	
    	for (int pos = 0; pos < length; pos++) {
    		char c = chars[pos];
    		// Skips the character after a backslash, so an escaped quote does not end the string.
    		if (escaped) {
    			escaped = false;
    			continue;
    		} else if (Character.isWhitespace(c)) {
    			continue;
    		}
    		
    		if (quote != '\0') {
    			if (c == '\\') {
    				escaped = true;
    			} else if (c == quote) {
    				// Only the two-character sequence backslash-n is turned into a newline, and
    				// other escapes are kept as written.
    				str = String.valueOf(chars, start, pos - start).replace("\\n", "\n");
    				start = pos + 1;
    				quote = '\0';
    			}
    			continue;
    		}
    		
    		// A comma stores the pending value, either a quoted string, a trimmed raw token or an
    		// empty value after a key, into the current table.
    		if (c == ',') {
    			if (pending) {
    				// Text before any opening bracket goes into this.
    				if (table == null) {
    					table = this;
    				}
    				if (str != null) {
    					if (key == null) {
    						table.add(new JsonValue(str, true));
    					} else {
    						table.insert(key, new JsonValue(str, true), false);
    					}
    				} else if (start < pos) {
    					String raw = String.valueOf(chars, start, pos - start).trim();
    					if (key == null) {
    						table.add(new JsonValue(raw));
    					} else {
    						table.insert(key, new JsonValue(raw), false);
    					}
    				} else if (key != null) {
    					// An empty value after a key, as in "k":, stores a JsonValue made from a
    					// null string.
    					table.insert(key, new JsonValue((String) null), false);
    				}
    			} else {
    				// After a closing bracket pending is false, so in [[1],[2]] the comma only
    				// re-arms pending and does not add the bracket's text as a value.
    				pending = true;
    			}
    			start = pos + 1;
    			key = null;
    		} else if (c == ':') {
    			// A second colon in the same member, or one following a closed bracket, is
    			// ignored.
    			if (!pending || key != null) {
    				continue;
    			}
    			// When no quoted string came before the colon, the trimmed unquoted text is used
    			// as the key.
    			if (str == null) {
    				if (start < pos) {
    					str = String.valueOf(chars, start, pos - start).trim();
    				} else {
    					str = null;
    				}
    			}
    			start = pos + 1;
    			key = str;
    		} else if (c == '"' || c == '\'') {
    			start = pos + 1;
    			quote = c;
    			continue;
    		} else if (c == '[' || c == '{') {
    			// The first opening bracket reuses this, and each deeper one pushes the parent,
    			// attaches a new child under the pending key or at the array end, and descends
    			// into it.
    			if (table == null) {
    				table = this;
    			} else {
    				stack.push(table);
    				JsonTable child = new JsonTable();
    				if (key == null) {
    					table.add(child);
    				} else {
    					table.insert(key, child, false);
    				}
    				table = child;
    			}
    			start = pos + 1;
    			key = null;
    			str = null;
    			continue;
    		} else if (c == ']' || c == '}') {
    			// Flushes the last value before the bracket, by the same rules as the comma.
    			if (pending) {
    				if (str != null) {
    					if (key == null) {
    						table.add(new JsonValue(str, true));
    					} else {
    						table.insert(key, new JsonValue(str, true), false);
    					}
    				} else if (start < pos) {
    					String raw = String.valueOf(chars, start, pos - start).trim();
    					if (key == null) {
    						table.add(new JsonValue(raw));
    					} else {
    						table.insert(key, new JsonValue(raw), false);
    					}
    				} else if (key != null) {
    					table.insert(key, new JsonValue((String) null), false);
    				}
    			}
    			// Returns to the parent table, or to null after the outermost bracket closes.
    			start = pos + 1;
    			if (stack.size() > 0) {
    				table = stack.pop();
    			} else {
    				table = null;
    			}
    			key = null;
    			str = null;
    			// Marks that the value just closed was already attached, so the next comma must
    			// not store anything.
    			pending = false;
    			continue;
    		} else {
    			// Any other character belongs to an unquoted token, which is later sliced from
    			// start.
    			continue;
    		}
    		// Reached only after a comma or an accepted colon, both of which consume the quoted
    		// string.
    		str = null;
    	}
    }
    
    /**
     * An out-of-range index yields null rather than an exception.
     */
    private JsonNode findValue(int index){
    	if(index >= 0 && index < mArrSize)
    		return mArray[index];
    	else
    		return null;
    }
    
	/**
	 * Compares the cached hash first, then the reference, and calls equals only on a hash match.
	 */
	private JsonNode findValue(String key) {

		if (key == null || mTable == null) {
			return null;
		}
		// Clearing the sign bit keeps the modulo index non-negative.
		int hashCode = key.hashCode() & 0x7FFFFFFF;
		for (Node node = mTable[hashCode % mTable.length]; node != null; node = node.next) {
			if ((node.hashCode == hashCode)
					&& ((key == node.name) || key.equals(node.name))) {
				return node.value;
			}
		}
		return null;
	}
	
	/**
	 * With add true an existing key throws; with add false its value is replaced. A null value
	 * removes an existing key and adds no new one. Returns the previous value, or null when the
	 * key was new.
	 */
	@SuppressWarnings("unused")
	private JsonNode insert(String name, JsonNode value, boolean add) {

		JsonNode result = null;

		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		// The table is created lazily at the smallest prime size.
		if (mTable == null) {
			mTbSize = 0;
			mTable = new Node[HashHelpers.GetMinPrime()];
		}

		int hashCode = name.hashCode() & 0x7FFFFFFF;
		int index = hashCode % mTable.length;
		// prev starts at the chain head, so prev == node identifies a head node whose removal must
		// update the bucket slot.
		Node prev = mTable[index];

		for (Node node = mTable[index]; node != null; node = node.next) {
			if ((node.hashCode == hashCode)
					&& ((name == node.name) || name.equals(node.name))) {
				if (add) {
					throw new IllegalArgumentException("Argument_AddingDuplicate");
				}
				result = node.value;
				if (value == null) {
					if (prev == node) {
						mTable[index] = node.next;
					} else {
						prev.next = node.next;
					}
					mTbSize--;
				} else {
					node.value = value;
				}
				mVersion++;
				return result;
			}
			prev = node;
		}
		// A null value for a missing key changes nothing.
		if (value == null) {
			return result;
		}

		// The table grows once the node count reaches the bucket count, and index is recomputed
		// because the modulus changed.
		if (mTbSize >= mTable.length) {
			resizeTable();
			index = hashCode % mTable.length;
		}
		// New nodes are pushed at the head of their chain.
		Node newNode = new Node();
		newNode.hashCode = hashCode;
		newNode.name = name;
		newNode.next = mTable[index];
		newNode.value = value;
		mTable[index] = newNode;
		mTbSize++;
		mVersion++;
		return result;
	}
	
	/**
	 * The new size comes from HashHelpers.ExpandPrime applied to the current node count.
	 */
	private void resizeTable() {
		resizeTable(HashHelpers.ExpandPrime(mTbSize));
	}
	
	/**
	 * Relinks the existing nodes into a new bucket array without allocating new ones and without
	 * changing mVersion. Chain order may reverse, and newSize must be positive.
	 */
	private void resizeTable(int newSize) {

		Node[] newArray = new Node[newSize];
		Node node, nextNode;

		for (int i = 0; i < mTable.length; ++i) {
			node = mTable[i];
			while (node != null) {
				nextNode = node.next;
				// The stored hash is already non-negative, so no masking is needed here.
				int newIndex = node.hashCode % newSize;
				node.next = newArray[newIndex];
				newArray[newIndex] = node;
				node = nextNode;
			}
		}

		mTable = newArray;
	}
	
	/**
	 * The array only ever grows, and its first allocation has at least 4 slots.
	 */
	private void resizeArray(int minSize) {

		if (mArray == null) {
			mArray = new JsonNode[Math.max(minSize, 4)];
		} else if (mArray.length < minSize) {
			// Uses long so that doubling cannot overflow int before the cap is applied. For
			// example, length 4 with minSize 5 becomes 8.
			long newLength = mArray.length * 2L;
			if (newLength > 2146435071L) {
				newLength = 2146435071L;
			}
			// If doubling is still too small, minSize itself is used.
			newLength = newLength < minSize ? minSize : newLength;

			JsonNode[] newArray = new JsonNode[(int) newLength];
			if (mArrSize > 0) {
				System.arraycopy(mArray, 0, newArray, 0, mArrSize);
			}
			mArray = newArray;
		}
	}
	
	/**
	 * 用键移除值，只能移除Table中的值
	 */
    public JsonNode remove(String name){
    	
    	// A null name throws, the same as in insert.
    	if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        if (mTable == null) {
            return null;
        }

        // Walks the chain as insert does and returns the removed value, or null when the key is
        // absent.
        int hashCode = name.hashCode() & 0x7fffffff;
        int index = hashCode % mTable.length;
        Node prev = mTable[index];
        
        for (Node node = mTable[index]; node != null; node = node.next) {
            if ((node.hashCode == hashCode) && ((name == node.name) || name.equals(node.name))) {
            	mVersion++;
            	mTbSize--;
                if (prev == node){
                	mTable[index] = node.next;
                }else{
                    prev.next = node.next;
                }
                return node.value;
            }
            prev = node;
        }
        return null;
    }
    
    /**
     * 移除数组储存的值，只能移除Array中的值
     */
    public JsonNode remove(int idx){
    	
		// Out-of-range indices return null and leave the array unchanged.
		if (mArrSize > 0 && idx >= 0 && idx < mArrSize){
			
			mArrSize--;
			JsonNode value = mArray[idx];
			
            // Shifts the later elements left by one, so removing index 0 from [a,b,c] leaves [b,c]
            // with the freed last slot cleared.
            for (; idx < mArrSize; idx++) {
                mArray[idx] = mArray[idx+1];
            }
            mArray[mArrSize] = null;
            mVersion++;

			return value;
		}
		return null;
    }
    
	/**
	 * 同时移除Array或Table中的指定值
	 */
    public int remove(JsonNode value){

		// Removes every match by identity or by value.equals, from both parts, and returns how
		// many were removed.
		if(value == null)
			return 0;

		int count = 0;
		if (mArrSize > 0) {
			for (int i = 0; i < mArrSize; i++) {
				// Compacts in one pass, with count being the number of matches so far, and each
				// kept element moves left by count. For example, removing x from [a,x,b,x,c] gives
				// [a,b,c].
				if (value == mArray[i] || value.equals(mArray[i])) {
					mArray[i] = null;
					count++;
				} else {
					if (count > 0) {
						mArray[i - count] = mArray[i];
					}
				}
			}
			mArrSize -= count;
		}


		if(mTbSize > 0){
			for (int idx = 0; idx < mTable.length; idx++) {
				Node firstNode = mTable[idx];
				Node prev = firstNode;
				for(Node node=firstNode; node!=null; node=node.next){
					if(value == node.value || value.equals(node.value)){
						
                    	count++;
                    	mTbSize--;
                        if (prev == node){
                        	mTable[idx] = node.next;
                        	// After unlinking the head, prev becomes the new head, so the next
                        	// loop step treats that node as the head again.
                        	prev = node.next;
                        } else {
                            prev.next = node.next;
                        }
					} else {
						prev = node;
					}
				}
			}
		}
		// mVersion is bumped once per call, not once per removed element.
		if (count > 0)
			mVersion++;

		return count;
    }
    
    
	/**
	 * idx may equal mArrSize to append. Returns the element previously at idx, which now sits at
	 * idx+1, or null for an append or rejected input.
	 */
	public JsonNode insert(int idx, JsonNode value){
		
		if(idx < 0 || idx > mArrSize || value == null)
			return null;
		
		JsonNode oldValue = idx < mArrSize ? mArray[idx] : null;
		if (mArray == null || mArrSize >= mArray.length) {
			resizeArray(mArrSize + 1);
		}
		if (idx < mArrSize) {
			// Opens a gap at idx by moving the tail one slot to the right.
			System.arraycopy(mArray, idx, mArray, idx + 1, mArrSize - idx);
		}
		mArray[idx] = value;
		mArrSize++;
		mVersion++;
		return oldValue;
	}
    
	/**
	 * Removes the key only when its current value equals the given one, and a null value never
	 * matches.
	 */
	@Override
	public boolean remove(Object key, Object value) {
		 if (key instanceof String && value != null) {
			 String keyStr = (String)key;
			 if(value.equals(get(keyStr))){
				 return remove(key) != null;
			 }
		 }
		 return false;
	}

	@Override
	public boolean hasChild(){
		return (mArrSize > 0 || mTbSize >0);
	}
	
	public int arraySize(){ return mArrSize; }
	
	public int tableSize(){ return mTbSize; }
	
	@Override
	public JsonNode get(int idx){
		return findValue(idx);
	}
	
	@Override
	public void set(int idx, JsonNode value){
		// Replaces in place without bumping mVersion, so open iterators keep running.
		if(idx < 0 || idx >= mArrSize)
			throw new IndexOutOfBoundsException();
		mArray[idx] = value;
	}
	
	@Override
	public JsonNode get(String key){
		return findValue(key);
	}
	
	/**
	 * Because insert treats null as removal, setting a key to null deletes it.
	 */
	@Override
	public void set(String key, JsonNode value){
		insert(key, value, false);
	}
	
	public void add(String key, String value){
		if(value == null)
			return;
		
		insert(key,  new JsonValue(value, true), true);
	}
	
	/**
	 * A JsonNode is stored as is. Other values become a JsonValue of toString() whose flag is true
	 * only for a String, the flag the parser sets for quoted text. A key that already exists
	 * throws.
	 */
	public <T> void add(String key, T value){
		if(value == null)
			return;
		
		JsonNode node = value instanceof JsonNode 
				? (JsonNode)value : new JsonValue(value.toString(), (value instanceof String));
		
		insert(key, node, true);
	}

	/**
	 * Unlike set(String, JsonNode), a null value returns here without touching the table.
	 */
	public <T> void set(String key, T value){
		if(value == null)
			return;
		
		JsonNode node = value instanceof JsonNode 
				? (JsonNode)value : new JsonValue(value.toString(), (value instanceof String));
		
		insert(key, node, false);
	}
	
	public void add(String key, JsonNode value){
		if(value == null)
			return;
		
		insert(key, value, true);
	}

	public void add(String value){
		if(value == null)
			return;
		
		add(new JsonValue(value, true));
	}
	
	public <T> void add(T value){
		if(value == null)
			return;
		
		JsonNode node = value instanceof JsonNode 
				? (JsonNode)value : new JsonValue(value.toString());
		
		add(node);
	}
	
	public void add(JsonNode value) {
		if (value == null){
			return;
		}
		// Grows only when full, so repeated appends are amortized by the doubling in resizeArray.
		if (mArray == null || mArrSize >= mArray.length) {
			resizeArray(mArrSize + 1);
		}
		mArray[mArrSize++] = value;
		mVersion++;
	}
	
	/**
	 * Returns null when the key is missing or its value is not a table.
	 */
	public JsonTable getTable(String key) {
		JsonNode node = findValue(key);
		if (node != null && (node instanceof JsonTable)) {
			return (JsonTable) node;
		}
		return null;
	}
	
	public JsonTable getTable(int idx) {
		JsonNode node = findValue(idx);
		if (node != null && (node instanceof JsonTable)) {
			return (JsonTable) node;
		}
		return null;
	}
	
	public String getString(String key) {
		JsonNode node = findValue(key);
		return node == null ? null : node.value();
	}
	
	public String getString(int idx) {
		JsonNode node = findValue(idx);
		return node == null ? null : node.value();
	}
	
	/**
	 * A missing key or index yields the type's default (0, false or null) in this and the getters
	 * around it.
	 */
	public int getInt(String key) {
		JsonNode node = findValue(key);
		return node == null ? 0 : node.intValue();
	}
	
	public int getInt(int idx) {
		JsonNode node = findValue(idx);
		return node == null ? 0 : node.intValue();
	}
	
	public boolean getBool(String key) {
		JsonNode node = findValue(key);
		return node == null ? false : node.boolValue();
	}
	
	public boolean getBool(int idx) {
		JsonNode node = findValue(idx);
		return node == null ? false : node.boolValue();
	}
	
	public long getLong(String key) {
		JsonNode node = findValue(key);
		return node == null ? 0 : node.longValue();
	}
	
	public long getLong(int idx) {
		JsonNode node = findValue(idx);
		return node == null ? 0 : node.longValue();
	}

	public float getFloat(String key) {
		JsonNode node = findValue(key);
		return node == null ? 0 : node.floatValue();
	}
	
	public float getFloat(int idx) {
		JsonNode node = findValue(idx);
		return node == null ? 0 : node.floatValue();
	}
	
	public double getDouble(String key) {
		JsonNode node = findValue(key);
		return node == null ? 0 : node.doubleValue();
	}
	
	public double getDouble(int idx) {
		JsonNode node = findValue(idx);
		return node == null ? 0 : node.doubleValue();
	}
	
	/**
	 * Presence is judged by a non-null lookup result.
	 */
	public boolean containsKey(String key) {
		JsonNode node = findValue(key);
		
		return (node != null);
	}
	
	/**
	 * Leaves the array part alone and keeps the bucket array at its current length.
	 */
	public void clearTable() {
		if (mTbSize > 0) {
			Arrays.fill(mTable, null);
			mTbSize = 0;
			mVersion++;
		}
	}
	
    @Override
	public void toJson(StringBuilder sb) {
		// Each item is written with a leading comma, and the comma at rev is later overwritten by
		// the opening bracket. For example, elements 1 and 2 give ",1,2", which becomes "[1,2]".
		final int rev = sb.length();
		if (mArrSize > 0) {
			for (int i = 0; i < mArrSize; i++) {
				sb.append(',');
				mArray[i].toJson(sb);
			}
		}

		// When any member exists the whole output uses braces, with array elements written bare
		// before the members.
		if (mTbSize > 0) {
			for (int i = 0; i < mTable.length; i++) {
				Node node = mTable[i];
				while (node != null) {
					sb.append(',');
					sb.append('"');
					sb.append(node.name);
					sb.append('"');
					sb.append(':');
					node.value.toJson(sb);
					node = node.next;
				}
			}
			if (sb.length() > rev) {
				sb.setCharAt(rev, '{');
				sb.append('}');
			}
			return;
		}

		// An instance with both parts empty appends nothing.
		if (sb.length() > rev) {
			sb.setCharAt(rev, '[');
			sb.append(']');
		}
	}
    
    /*=====================实现Map结构======================*/
    
    /**
     * 清除所有值
     */
	@Override
	public void clear() {
		
		// Empties both parts but keeps the allocated arrays.
		if (mArrSize > 0) {
			Arrays.fill(mArray, null);
			mArrSize = 0;
			mVersion++;
		}
		
		if (mTbSize > 0) {
			Arrays.fill(mTable, null);
			mTbSize = 0;
			if (mArrSize <= 0)
				mVersion++;
		}
	}

	/**
	 * Table中是否包含这个键
	 */
	@Override
	public boolean containsKey(Object key) {
		 if (key instanceof String) {
			 String keyStr = (String)key;
			 return (findValue(keyStr) != null);
         }
		return false;
	}

	/**
	 * 包含这个值
	 */
	@Override
	public boolean containsValue(Object value) {

		if(value == null)
			return false;
		
		if (mArrSize > 0) {
			for (int i = 0; i < mArrSize; i++) {
				// Also matches the argument against each element's value() string, so a plain
				// String can find a node by its text.
				if (value == mArray[i] || value.equals(mArray[i]) || value.equals(mArray[i].value()))
					return true;
			}
		}

		if(mTbSize > 0){
			for (int idx = 0; idx < mTable.length; idx++) {
				for(Node node=mTable[idx]; node!=null; node=node.next){
					if(value == node.value || value.equals(node.value) || value.equals(node.value.value()))
						return true;
				}
			}
		}

		return false;
	}

	/**
	 * 获取Table中指定键的值
	 */
	@Override
	public JsonNode get(Object key) {
		
		if(key instanceof String){
			return findValue((String) key);
		}
		return null;
	}

	@Override
	public boolean isEmpty() {
		return (mArrSize <= 0 && mTbSize <= 0);
	}


	/**
	 * A null value removes the key, and the previous value is returned.
	 */
	@Override
	public JsonNode put(String key, JsonNode value) {
		return insert(key, value, false);
	}

	@Override
	public void putAll(Map<? extends String, ? extends JsonNode> m) {
		int len = m.size();
		if (len > 0){
			// Pre-sizes the table for the incoming entries. The first allocation is exactly len
			// buckets, and later growth is to mTbSize + len.
			if (mTable == null){
				mTable = new Node[len];
			}else if (mTbSize + len > mTable.length){
				resizeTable(len+mTbSize);
			}
			for(Entry<? extends String, ? extends JsonNode> entry : m.entrySet()){
				insert(entry.getKey(), entry.getValue(), false);
			}
        }
	}

	@Override
	public JsonNode remove(Object key) {
		if(key instanceof String){
			return remove((String)key);
		}
		return null;
	}

	/**
	 * Counts both parts, while keySet and entrySet report only the table count.
	 */
	@Override
	public int size() {
		return (mArrSize + mTbSize);
	}
	
	@Override
	public Set<String> keySet() {
		Set<String> ks = mKeySet;
		 if (ks == null) {
			 ks = new KeySet();
			 mKeySet = ks;
         }
		return ks;
	}
	
	@Override
	public Collection<JsonNode> values() {
		Collection<JsonNode> vs = mValues;
		if (vs == null) {
			// Iterates the array part first and then walks the table chains.
			vs = new AbstractCollection<JsonNode>() {
                public Iterator<JsonNode> iterator() {
                    return new Iterator<JsonNode>(){
                    	// Snapshot of mVersion at creation, checked by next and remove.
                    	private int ver = mVersion;
                    	private Node node = null;
                    	private Node nextNode = null;
                    	private int tableIndex =0;
                    	private int arrayIndex =0;
                    	private int lastArrayIndex = 0;
                    	
                    	{
                    		// Positions nextNode on the first non-empty bucket.
                    		if(mTbSize > 0){
                    			Node[] tab = mTable;
                                while (tableIndex < tab.length && (nextNode = tab[tableIndex++]) == null);
                    		}
                    	}
                    	
						@Override
						public boolean hasNext() {
							// Reads mArrSize live, so the array bound follows removals made
							// through this iterator.
							return (arrayIndex < mArrSize || nextNode != null);
						}

						@Override
						public JsonNode next() {
							if (mVersion != ver)
                                throw new ConcurrentModificationException();
							
							if(arrayIndex < mArrSize){
								// lastArrayIndex remembers the array index returned last; -1 marks
								// that the last element came from the key part.
								lastArrayIndex = arrayIndex;
								return mArray[arrayIndex++];
							}else{
								lastArrayIndex = -1;
								
								Node n = nextNode;
	                            if (n == null)
	                            	throw new NoSuchElementException();
	                            node = n;
	                            nextNode = n.next;
	                            // When a chain ends, scans forward to the next non-empty bucket,
	                            // and tableIndex stays one past the bucket that nextNode came
	                            // from.
	                            if(nextNode == null && mTbSize > 0){
	                            	Node[] tab = mTable;
	                                while (tableIndex < tab.length && (nextNode = tab[tableIndex++]) == null);
	                            }
	                            return node.value;
							}
						}

						@Override
						public void remove() {
							if (mVersion != ver)
                                throw new ConcurrentModificationException();
							
							int id = lastArrayIndex;
							if(id >= 0 && id < mArrSize){
								lastArrayIndex = -1;
								// Re-syncs the snapshot only when the removal actually changed
								// mVersion.
								int previousMod = mVersion;
								JsonTable.this.remove(id);
	                            if (mVersion != previousMod)
	                            	ver = mVersion;
								// Later elements shifted left, so the next one is now at id.
								arrayIndex = id;
							}else{
								Node n = node;
	                            if (n == null)
	                                throw new IllegalStateException();
	                            node = null;
								// nextNode was already advanced in next(), so unlinking n does not
								// break the walk.
								JsonTable.this.remove(n.name);
	                            if (mVersion != ver)
	                            	ver = mVersion;
							}
						}
                    };
                }

                public int size() {
                    return JsonTable.this.size();
                }

                public boolean isEmpty() {
                    return JsonTable.this.isEmpty();
                }

                public void clear() {
                	JsonTable.this.clear();
                }

                public boolean contains(Object v) {
                    return containsValue(v);
                }
            };
            mValues = vs;
		}
		return vs;
	}

	@Override
	public Set<Entry<String, JsonNode>> entrySet() {
		Set<Entry<String, JsonNode>> es;
        return (es = mEntrySet) == null ? (mEntrySet = new EntrySet()) : es;
	}


	/**
	 * Deep copy with values kept.
	 */
	@Override
	public JsonNode Clone() {
		return Clone(false);
	}
	
	/**
	 * Deep-copies both parts through each element's Clone. With noValue set, only the table
	 * members' copies have their value cleared, and array elements keep theirs.
	 */
	public JsonTable Clone(boolean noValue) {
		JsonTable clone = new JsonTable();
		
		if(mArrSize > 0){
			clone.mArray = new JsonNode[mArray.length];
			for (int i = 0; i < mArrSize; i++){
				clone.mArray[i] = mArray[i].Clone();
			}
			clone.mArrSize = mArrSize;
		}
		
		if(mTbSize > 0){
			// Keeps the same bucket length and chain order, so the cached hashes still map to the
			// same buckets without rehashing.
			Node[] table = new Node[mTable.length];
			for(int i=0; i < mTable.length; ++i){
				Node last = null;
	            Node src = mTable[i];
	            
	            while(src != null){
	            	Node copy = new Node();
	            	copy.hashCode = src.hashCode;
	            	copy.name = src.name;
	            	copy.value = src.value.Clone();
	            	if(noValue){
	            		copy.value.value(null);
	            	}
	            	
					if(last == null){
						table[i] = copy;
					}else{
						last.next = copy;
					}
					src = src.next;
					last = copy;
	            }
			}
			clone.mTable = table;
			clone.mTbSize = mTbSize;
		}
		return clone;
	}

	/**
	 * The entry type stored in the chains, and also returned directly by the entry iterator.
	 */
	private class Node implements Map.Entry<String, JsonNode>{
        /**
         * The key's String hash with the sign bit cleared, cached so lookups and resizes avoid
         * recomputing it.
         */
        int hashCode;
        public String name;
        JsonNode value;
        Node next;

		@Override
		public final String getKey() { return name; }

		@Override
		public final JsonNode getValue(){ return value; }

		@Override
		public final String toString(){ return name + "=" + value; }

		/**
		 * Follows the Map.Entry contract of key hash XOR value hash, independent of the cached
		 * bucket hash.
		 */
		@Override
		public final int hashCode(){
			return (name == null ? 0 : name.hashCode()) ^
				(value == null ? 0 : value.hashCode());
		}

		/**
		 * Writes through to the table without bumping mVersion.
		 */
		@Override
		public final JsonNode setValue(JsonNode newValue){
			JsonNode oldValue = value;
			value = newValue;
			return oldValue;
		}

		@Override
		public final boolean equals(Object o){
			if (o == this){
    			return true;
    		}if (o instanceof Map.Entry) {
    			Entry<?,?> e = (Entry<?,?>)o;
    			if((name == e.getKey() || (name!=null && name.equals(e.getKey()))) 
    			&& (value == e.getValue() || (value!=null && value.equals(e.getValue()))) )
    				return true;
    		}
    		return false;
		}
	}
	
	/**
	 * Table数据结构对应的键的集合
	 */
	final class KeySet extends AbstractSet<String> {
        /**
         * Covers only table keys, and its clear leaves the array part intact.
         */
        public final int size(){return mTbSize;}
        public final void clear() { clearTable(); }
        public final Iterator<String> iterator() { return new KeyIterator(); }
        public final boolean contains(Object o) { return containsKey(o); }
        /**
         * The argument is cast to String before removal.
         */
        @Override
        public final boolean remove(Object key) { return (JsonTable.this.remove((String)key) != null); }
        public final Spliterator<String> spliterator(){ return super.spliterator(); }
    }

	/**
	 * Table数据结构对应的键值集合
	 */
    final class EntrySet extends AbstractSet<Map.Entry<String,JsonNode>> {
    	/**
    	 * Reports and clears only the table part.
    	 */
    	public final int size()	{ return mTbSize; }
    	public final void clear() { clearTable(); }
    	public final Iterator<Map.Entry<String,JsonNode>> iterator(){ return new EntryIterator(); }
    	
    	@SuppressWarnings("rawtypes")
		public final boolean contains(Object o){
    		if (o instanceof Map.Entry) {
    			Map.Entry e = (Map.Entry) o;
    			Object key = e.getKey();
                Object value = e.getValue();
                // Matches only when the stored value for the key equals the entry's non-null
                // value.
                if (value != null && key instanceof String){
    				JsonNode candidate = findValue((String) key);
    				return value.equals(candidate);
                }
            }
    		return false;
    	}
    	
    	@SuppressWarnings("rawtypes")
		public final boolean remove(Object o){
    		if (!(o instanceof Map.Entry))
    			return false;
    		Map.Entry  e = (Map.Entry) o;

    		// Delegates to remove(key, value), so a value mismatch leaves the table unchanged.
    		return JsonTable.this.remove(e.getKey(), e.getValue());
    	}
    	
    	public final Spliterator<Map.Entry<String,JsonNode>> spliterator(){ return super.spliterator(); }
    }
    
    /**
     * Table数据结构迭代器
     */
    abstract class HashIterator {
        Node next;         // next entry to return
        Node current;
        /**
         * mVersion snapshot, re-synced after this iterator's own removals.
         */
        int version;
        int index;

        /**
         * Positions next on the first node of the first non-empty bucket, leaving index one past
         * that bucket.
         */
        HashIterator() {
            version = mVersion;
            next = null;
            current = null;
            index = 0;
            if (mTbSize > 0) {
                Node[] t = mTable;
                while (index < t.length && (next = t[index++]) == null);
            }
        }

        public final boolean hasNext() {
            return next != null;
        }
        /**
         * Throws if the table changed outside this iterator, and otherwise advances along the
         * chain or on to the next non-empty bucket.
         */
        final Node nextNode() {
            if (mVersion != version)
                throw new ConcurrentModificationException();
            Node e = next;
            if (e == null)
                throw new NoSuchElementException();
            current = e;
            next = e.next;
            if (next == null){
            	if(mTbSize > 0){
            		Node[] t = mTable;
                    while (index < t.length && (next = t[index++]) == null);
            	}
            }
            return current;
        }

        /**
         * Allowed once per nextNode call, because current is cleared here.
         */
        public final void remove() {
        	Node p = current;
            if (p == null)
                throw new IllegalStateException();
            if (mVersion != version)
                throw new ConcurrentModificationException();
            current = null;
            JsonTable.this.remove(p.name);
            // Adopts the new version so iteration can continue after its own removal.
            version = mVersion;
        }
    }
    
    /**
     * Table数据结构键迭代器
     */
    final class KeyIterator extends HashIterator implements Iterator<String> {
        /**
         * Yields the key of each table node in bucket and chain order.
         */
        public final String next() { return nextNode().name; }
    }
    
    /**
     * Table数据结构键值迭代器
     */
    final class EntryIterator extends HashIterator implements Iterator<Map.Entry<String,JsonNode>> {
        /**
         * Returns the live Node, so setValue on it changes the table.
         */
        public final Map.Entry<String,JsonNode> next() { return nextNode(); }
    }
    
    
}
