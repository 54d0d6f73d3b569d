/*
 * Base for SDK adapters that supplies lazily cached identity, argument checks and helpers that
 * wrap payloads before passing them to SDK.sendToGame. sdkName and sdkId are resolved from SDK on
 * first use and stamped into every outgoing message, so the game can tell which adapter sent it.
 */
package net.mellalor.sdk;

import android.app.Activity;
import android.util.Log;

import net.mellalor.sdk.util.JsonTable;

/**
 * <p>提供部分默认实现 </p>
 */
public abstract class SdkProxy implements ISdkProxy {
    public static final int RET_CODE_COM_ERR=255;

    public String getLogTag(){
        return this.getClass().getSimpleName();
    }

    private String mSdkName = null;
    @Override
    public String sdkName(){
        if( mSdkName == null )
            mSdkName = SDK.getSdkName(this);
        return mSdkName;
    }

    /**
     * -1 marks the id as not yet resolved, which lets Dispose force a fresh lookup by restoring
     * it.
     */
    private int mSdkId = -1;
    @Override
    public int sdkId(){
        if( mSdkId == -1 )
            mSdkId = SDK.getSdkId(this);
        return mSdkId;
    }

    /*
     * <p>子类重写，务必调用super!</p>
     */
    @Override
    public void Dispose(Activity act){
        // Only the id is reset; the cached name is kept across Dispose.
        mSdkId = -1;
    }



    protected boolean ensureArg(String arg){
        if( arg == null || arg.isEmpty()) {
            Log.e(getLogTag(),"arg can not be null or empty ");
            return false;
        }
        return true;
    }

    /**
     * Parses arg as JSON and returns null when arraySize() is below minCnt; for example, a size of
     * 2 passes minCnt 2 and fails minCnt 3.
     */
    protected JsonTable ensureArg(String arg,int minCnt){
        if( !ensureArg(arg))
            return null;
        JsonTable json = new JsonTable(arg);
        if( json.arraySize() < minCnt ) {
            Log.e(getLogTag(),"arg can not be null or empty ");
            return null;
        }
        return json;
    }

    /**
     * Reads only the first character, so arg must be non-empty; call ensureArg first.
     */
    protected boolean isMultiArg(final String arg){
        return '[' == arg.charAt(0) || '{' == arg.charAt(0);
    }


    protected void sendToGame(final  String func){
        JsonTable json = new JsonTable(0,2);
        json.set("sdkNm",sdkName());
        json.set("sdkId",sdkId());
        SDK.sendToGame(func,json.toJson());
    }
    protected <T> void sendToGame(final  String func,final T json){
        JsonTable jt = new JsonTable(0,3);
        jt.set("sdkNm",sdkName());
        jt.set("sdkId",sdkId());
        jt.set("ret",json);
        SDK.sendToGame(func,jt.toJson());
    }
    /**
     * Adds sdkNm and sdkId to the caller's own table. A JsonTable argument picks this overload
     * over the generic one, so its fields stay at top level instead of being nested under ret.
     */
    protected void sendToGame(final  String func, JsonTable json){
        if( json == null )
            json = new JsonTable(0,2);
        json.set("sdkNm",sdkName());
        json.set("sdkId",sdkId());
        SDK.sendToGame(func,json.toJson());
    }

    /**
     * Unlike sendToGame, the function name travels inside the payload as func, and the
     * single-argument SDK.sendToGame is used.
     */
    protected void sendComFunc(final String func){
        JsonTable json = new JsonTable(0,3);
        json.set("sdkNm",sdkName());
        json.set("sdkId",sdkId());
        json.set("func",func);
        SDK.sendToGame(json.toJson());
    }
    protected  <T> void sendComFunc(final String func,final T json){
        JsonTable jt = new JsonTable(0,4);
        jt.set("sdkNm",sdkName());
        jt.set("sdkId",sdkId());
        jt.set("func",func);
        jt.set("ret",json);
        SDK.sendToGame(jt.toJson());
    }


}
