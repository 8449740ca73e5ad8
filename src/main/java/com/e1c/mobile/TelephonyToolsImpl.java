/*
 * Links the app's native side to the phone's SMS and calling features. Each instance, created with
 * a native handle, registers itself for incoming SMS broadcasts and registers a separate receiver
 * for the sent-status broadcast. Incoming messages are joined from their parts and passed to the
 * native callback while the handle is non-zero. Sending without UI goes through the recipients one
 * at a time: each send carries a PendingIntent whose broadcast, on success, sends to the next
 * number. The static sTools list holds registered instances so cleanUp can unregister all of them,
 * and further static helpers dial numbers, open an SMS composer and write data to files.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class TelephonyToolsImpl extends BroadcastReceiver {
    /**
     * Native handle; zero means the receivers were unregistered, which stops native callbacks and
     * makes a second unregisterReceivers do nothing.
     */
    long mNativeTelephonyTools;
    BroadcastReceiver mSMSOutReceiver;
    
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    public static final String SENT = "SMS_SENT";
    // only this app holds it, so other apps' SENT broadcasts don't reach the receiver
    static final String SENT_PERMISSION = "com.e1c.mobile.permission.SMS_SENT";
    public static final String SMS_NUMBERS = "SMS_NUMBERS";
    public static final String SMS_TEXT = "SMS_TEXT";
    public static final String SMS_INDEX = "SMS_INDEX";

    /**
     * Holds each registered instance until unregisterReceivers removes it.
     */
    static Vector<TelephonyToolsImpl> sTools = new Vector<TelephonyToolsImpl>();

  TelephonyToolsImpl(long aNativeTelephonyTools) {
    mSMSOutReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {

        // on successful delivery to the network, continue with the next recipient
        switch(getResultCode()) {
        // Only RESULT_OK continues the chain, so any failure code leaves the remaining numbers
        // unsent; SMS_INDEX already holds the index of the next number.
        case Activity.RESULT_OK:
          String[] numbers = intent.getStringArrayExtra(SMS_NUMBERS);
          String text = intent.getStringExtra(SMS_TEXT);
          int index = intent.getIntExtra(SMS_INDEX, 0);
          
          sendNextSms(numbers, text, index);
          break;
        }

      }
    };

    mNativeTelephonyTools = aNativeTelephonyTools;
    Activity activity = App.sActivity;
    IntentFilter intentFilter = new IntentFilter(SENT);
    // Priority 999 places these receivers ahead of lower-priority receivers of ordered broadcasts.
    intentFilter.setPriority(999);
    activity.registerReceiver(mSMSOutReceiver, intentFilter, SENT_PERMISSION, null);
    
    intentFilter = new IntentFilter(SMS_RECEIVED);
    intentFilter.setPriority(999);
    activity.registerReceiver(this, intentFilter);
    sTools.add(this);
  }

  /**
   * Walks backwards because each unregisterReceivers call removes its element from sTools, and
   * removing from the end keeps the remaining indices valid.
   */
  static void cleanUp() {
    for(int i = sTools.size()-1; i >= 0; --i)
      sTools.get(i).unregisterReceivers();
  }

  void unregisterReceivers() {
    if(mNativeTelephonyTools != 0) {
      mNativeTelephonyTools = 0;
      Activity activity = App.sActivity;
      // unregisterReceiver throws if the receiver is not registered; each call is guarded
      // separately so the second is still attempted.
      try{
        activity.unregisterReceiver(mSMSOutReceiver);
      }
      catch(Exception ex) {
      }
      try {
        activity.unregisterReceiver(this);  
      }
      catch(Exception ex) {
      }
      sTools.remove(this);
    }
  }

  /**
   * True only when an activity exists and the device reports a phone type other than
   * PHONE_TYPE_NONE.
   */
  public static boolean supportTelephony() {
      boolean res = false;
      
          if(App.sActivity != null) {
              TelephonyManager tm = (TelephonyManager)App.sActivity.getSystemService(Context.TELEPHONY_SERVICE);
              res = (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
          }
      return res;
  }
  
  public static void dialNumber(String Number, boolean withoutUserConfirm) {
      if(supportTelephony()) {
          // ACTION_CALL places the call directly and needs the CALL_PHONE permission, while
          // ACTION_DIAL only opens the dialer with the number filled in.
          String action = withoutUserConfirm ? Intent.ACTION_CALL : Intent.ACTION_DIAL;
          Intent intent = new Intent(action);
          intent.setData(Uri.parse("tel:"+Number));
          App.sActivity.startActivity(intent);
      }
  }

  public static void sendMessage(String[] numbers, String text, String [] attachmentPaths, boolean withUI) {
    if(numbers == null || !supportTelephony())
            return;
      
    boolean withAttachment = attachmentPaths != null && attachmentPaths.length != 0;
    
    if(withUI) {
      
      // Joins the numbers with semicolons, so {"123","456"} becomes "123;456", used as the address
      // extra or the smsto address.
      String softNumbers = "";
      for (int i = 0; i < numbers.length; i++) {
          softNumbers += numbers[i];
          if (i != numbers.length - 1)
          {
              softNumbers += ";";
          }
      }
      
      Intent sendIntent = null;
      if (withAttachment) {
          sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
          sendIntent.putExtra("address", softNumbers);
          sendIntent.putExtra("sms_body", text);

          ArrayList<Uri> uris = new ArrayList<Uri>();

          // attachments come as pairs of file path and MIME type
          for (int i = 0; i < attachmentPaths.length/2; i++) {
              // convert from paths to Android friendly Parcelable Uri's
              String attachment = attachmentPaths[(i*2)];
              // For {"/a.jpg","image/jpeg","/b.png","image/png"} there are two passes, and any odd
              // trailing element is skipped by length/2; the type is set on each readable file, so
              // the last readable file's type is the one kept.
              if (attachment == null)
                  continue;
              File fileIn = new File(attachment);
              if (!fileIn.exists() || !fileIn.canRead())
                  continue;
              Uri u = Uri.fromFile(fileIn);
              uris.add(u);
            sendIntent.setType(attachmentPaths[(i*2)+1]);
          }

          sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

      } else {
          sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + softNumbers));
          sendIntent.putExtra("sms_body", text);
      }
      // The chooser lets the user pick the messaging app; if none can handle it, the error is only
      // printed.
      Intent chooseIntent = Intent.createChooser(sendIntent, null);
      try {
          App.sActivity.startActivity(chooseIntent);
      } catch (ActivityNotFoundException e) {
          e.printStackTrace();
      }
    }
    else {
      // Without UI, sending starts at the first number and continues through sent broadcasts.
      sendNextSms(numbers, text, 0);
    }
    
  }

  /**
   * Splits text into SMS-sized parts and attaches the sent PendingIntent only to the last part;
   * with three numbers, indexes 0 and 1 each schedule the next index, and index 2 sends with no
   * intent, ending the chain.
   */
  public static void sendNextSms(String[] numbers, String text, int index) {
    SmsManager smsManager = SmsManager.getDefault();      
    ArrayList<String> parts = smsManager.divideMessage(text);
    if(index != numbers.length -1) {
        // the sent notification of the last part triggers sending to the next number
        Intent sentIntent = new Intent(SENT);
      sentIntent.putExtra(SMS_NUMBERS, numbers);
      sentIntent.putExtra(SMS_TEXT, text);
      sentIntent.putExtra(SMS_INDEX, index + 1);
        
        // With the same request code and FLAG_UPDATE_CURRENT, the existing PendingIntent is reused
        // with its extras replaced, so it carries the latest index.
        PendingIntent sentPI = PendingIntent.getBroadcast(App.sActivity, 0,
            sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        ArrayList<PendingIntent> pendingIntents = new ArrayList<PendingIntent>();
        for(int i = 0; i < parts.size(); ++i) {
          if(i == parts.size() -1)
            pendingIntents.add(sentPI);
          else
            pendingIntents.add(null);
        }
        
        smsManager.sendMultipartTextMessage(numbers[index], null, parts, pendingIntents, null);          
    }
    else {
          smsManager.sendMultipartTextMessage(numbers[index], null, parts, null, null);          
    }

  }

  /**
   * Writes the bytes to the exchange directory under a name made of the current millisecond count
   * plus the extension mapped from the MIME type, for example .png for image/png, and returns that
   * path, or null on an I/O error.
   */
  public static String createFileFromBinaryData(byte [] binaryData, String type) {
    try {
      String filePath = Utils.getExchangeDirectory() + "/";
      File dir = new File(filePath);
      // The mkdirs result is ignored; if the directory is still missing, opening the stream throws
      // FileNotFoundException, which is caught below.
      dir.mkdirs();
      filePath += new Date().getTime(); 

      MimeTypeMap mime = MimeTypeMap.getSingleton();
      String ext = mime.getExtensionFromMimeType(type);
      
      if(ext != null && !ext.isEmpty())
        filePath += "." + ext;
      
      File binaryFile = new File(filePath);
        if(!binaryFile.exists()) {
            binaryFile.createNewFile();
        }
        FileOutputStream fos = new FileOutputStream(binaryFile);
        try {
          fos.write(binaryData);
        } finally {
          fos.close();
        }
        return filePath;
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }
  
  private native static void NativeOnSmsReceive (long aNativeTelephonyTools, String sender, String body, long sendTime);
  
  /**
   * A long message arrives as several PDUs, so their bodies are joined in order, and the sender
   * and time are taken from the first part.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    if(!supportTelephony()) return;
      
    String action = intent.getAction();

    if (action.equals(SMS_RECEIVED)){
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
          // The pdus extra holds the raw PDU byte arrays of one received message.
          Object[] pdus = (Object[]) bundle.get("pdus");
          if(pdus.length == 0){
              return;
          }
          SmsMessage[] messages = new SmsMessage[pdus.length];
          StringBuilder body = new StringBuilder();
          String sender;
          
          for (int i = 0; i < pdus.length; i++) {
              messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
              body.append(messages[i].getMessageBody());
            }
          
          sender = messages[0].getOriginatingAddress();
          long sendTime = messages[0].getTimestampMillis();
          // The handle is zero after unregisterReceivers, which skips the native call.
          if(mNativeTelephonyTools != 0) {
            NativeOnSmsReceive(mNativeTelephonyTools, sender, body.toString(), sendTime);
          }
        }
    }
  }
}
