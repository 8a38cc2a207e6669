/*
 * Reads the device's phone-number contacts on a worker thread and passes them to a named Lua
 * function. execute stores the function name and starts a thread running run. run has
 * queryPhoneContacts fill mJsonData, then callLua posts the result to the Lua thread. A failed
 * query sends an empty contact string instead.
 */
package com.lanveria.extension;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginelnbenxiqp.main.GameActivity;
import com.lanveria.util.JsonUtil;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Contacts implements Runnable {

	private static final String TAG_LOG = "Contacts"; 
	private static final String LOG_TAG = "Contacts";
	/**
	 * Never cleared, so running execute twice on the same object appends the second query's
	 * entries to the first's.
	 */
	private JSONArray mJsonData = new JSONArray();
	private String mStrFuncName;
    private String success = "1";
    private String fail = "0";
    private String strRet = "";
	
    /**
     * The Lua function receives a JSON object whose contract_list value is the contact array
     * already serialized as a string. The call is posted to the Lua thread because run executes on
     * a worker thread.
     */
    private void callLua(final String status,final String strContactsInfo,
	    	final String strFuncName) {

		GameActivity.mActivity.runOnLuaThread(new Runnable() {

			@Override
			public void run() {
				TreeMap<String, Object> infoMap = new TreeMap<String, Object>();
				infoMap.put("contract_list", strContactsInfo);
				String param = new JsonUtil(infoMap).toString();
				HandlerManager.getHandlerManager().luaCallEvent(strFuncName,
						param);
			}
		});
	}
    
    /**
     * 读取手机联系人 通过ContentResolver查找联系人数据 循环得到手机联系人 存入mJsonData
     * @return 成功返回0，失败返回1
     */
    private int queryPhoneContacts() {

        String contactId = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
        String phone = ContactsContract.CommonDataKinds.Phone.NUMBER;
        String display_name = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
        
        // Column 0 is the display name, which the loop reads by index, and rows come back ordered
        // by sort_key.
        String[] projection = {display_name, "sort_key", contactId, phone};
        String sortOrder = "sort_key";

        Cursor phoneCursor = null ;
        int iRet = 1;  
        try {
            Uri phoneContactUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            phoneCursor = GameActivity.mActivity.getContentResolver().query(phoneContactUri, projection, null, null, sortOrder);
            
            // An empty result skips the loop and still returns 0, so Lua receives an empty array.
            if (phoneCursor.moveToFirst()) {
                do {
                    String strPhoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(phone));
                    String strPhoneName = phoneCursor.getString(0);
                    
                    // Example: "+8613812345678" becomes "13812345678", which is 11 characters
                    // starting with 1 and is kept; a number starting with 0 is dropped.
                    if(strPhoneNumber.startsWith("+86"))// 以+86开头时去掉前3位
                        strPhoneNumber = strPhoneNumber.substring(3, strPhoneNumber.length()) ; 
                    
                    if (strPhoneNumber.startsWith("1") && strPhoneNumber.length() >= 11)// 手机号码必须以1开头并且长度不小于11  
                    {
                        JSONObject childNode = new JSONObject();
                        if (null != strPhoneName) {
							childNode.put("phone_number", strPhoneNumber);
							childNode.put("name", strPhoneName);
							mJsonData.put(childNode);
						}
                    }

                } while (phoneCursor.moveToNext());
            }

            iRet = 0; 
        } catch (Exception e) { 
            e.printStackTrace();  
            iRet = 1; 
        }
        finally{
	        // Closes the cursor on both the success and the failure path.
	        if(null != phoneCursor)
	        {
	        	phoneCursor.close();
	            phoneCursor = null;
	        }
        }
        return iRet; 
    }

    /**
     * Returns at once; the contacts arrive later through the Lua callback.
     */
    public void execute(String strFuncName) {
    	
        mStrFuncName = strFuncName;
        
        new Thread(this).start();
    }

    @Override
    public void run() {
    	
        int ret = queryPhoneContacts();  
        
        if( ret == 0 ){
        	Log.i(TAG_LOG, "setContactsInfo:" + mJsonData.toString() );
        	callLua(success, mJsonData.toString(), mStrFuncName); 
        }
        else{
        	callLua(fail, "", mStrFuncName); 
        }

        Log.i(LOG_TAG, "strRet:" + strRet );
    }	
    
}
