/*
 * Static helpers shared across the app: a locale setting and login fields, a modal alert dialog, a
 * blank-string check, a blocking HTTP GET that returns the response body as text, and string
 * storage in the private "setting" preferences file. setPref and getPref use that same file, so a
 * value written by one is read by the other under the same key.
 */
package kr.co.prileno.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CommonUtils {
	
	//Language
	public static String locale = "en";
	
    //로그인 및 응모 상태
    public static String idx;
    public static String email;
	

    /**
     * Description:
     *     Dialog 표시용으로 정의된 함수.
     */
    public static void notify_dialog(Context ctx, String msg, DialogInterface.OnClickListener successEvent) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        if (successEvent == null) {
            successEvent = new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which){
                    dialog.dismiss();
                }
            };
        }

        alert.setTitle("SM global package");
        // With cancel disabled, the single button is the only way to close the dialog; a null
        // listener was replaced above by one that only dismisses.
        alert.setMessage(msg).setCancelable(false).setPositiveButton("확인", successEvent);

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

	/**
	 * Description:
	 *     Null String or Blank ("")를 검사한다.
	 */
    public static boolean isEmpty(final String strValue) {

        if (strValue == null) return true;
        // Only the space character is stripped, so "  null " becomes "null" and returns true,
        // while a tab-only string stays non-empty and returns false.
        String v = strValue.replaceAll(" ", "");
        if ("null".equals(v)) return true;
        if ("".equals(v)) return true;

        return false;
    }

    
public static String getStringFromUrl(String url_path)
{
	StringBuffer stringBuffer = new StringBuffer();
	String line = null;
	HttpURLConnection conn = null;
	BufferedReader bufReader = null;
	try{
		 URL url = new URL(url_path);
         
         // openConnection does not connect yet; the GET request is sent when getInputStream is
         // called below.
         conn = (HttpURLConnection) url.openConnection();
         
         // On an HTTP error status getInputStream throws, so the caught IOException gives null
         // rather than the error body.
         InputStream inStream = conn.getInputStream();
         bufReader = new BufferedReader(new InputStreamReader(inStream,"UTF-8"));
         
         // readLine drops line terminators, so a body of "a\nb" is returned as "ab".
         while((line = bufReader.readLine()) != null) {
         	Log.d("line:", line);
             stringBuffer.append(line);
         }	
	}catch(IOException e){
		e.printStackTrace();
		return null;
	}finally
	{
		// This runs on both the success and the null-return paths; closing the reader also closes
		// the connection's input stream.
		try {
			if (bufReader != null) {
				bufReader.close();
			}
			if (conn != null) {
				conn.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
    
	return stringBuffer.toString();
}
    

    /**
     * Description:
     *     Preference 값을 가져온다.
     */
    public static String getPref(Context ctx, String keyValue) {
        // Missing keys yield "" rather than null, from the "setting" file also used by setPref.
        return ctx.getSharedPreferences("setting", Context.MODE_PRIVATE).getString(keyValue,"");
    }


    /**
     * Description:
     *     Preference 값을 Set한다.
     */
    public static void setPref(Context ctx, String paramName, String paramValue) {

        SharedPreferences pref = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();

        edit.putString(paramName, paramValue);

        // commit writes to disk synchronously on the calling thread.
        edit.commit();

    }



}
