/*
 * Chooses a destination number for text messages and sends them, either by handing a prefilled
 * message to the device's messaging app or by sending directly through SmsManager. pickSmsNumber
 * reads the comma-separated receiver list in ApiUtil.smsReceiver and matches entries by their
 * first two characters against the client's stored phone number; openSmsApp uses that choice,
 * while send takes the number from its caller. For direct sends, two one-shot broadcast receivers
 * report the sent and delivered results as toasts and set the public smsSent and smsDelivered
 * flags, which change asynchronously after send has returned.
 */
package velnovia.gharasimobile.adapter;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.Toast;

import java.util.HashMap;

public class SmsSender {
    /**
     * Set to true by the sent-result receiver only when the result is RESULT_OK; it is still false
     * right after send returns, and this class never sets it back to false.
     */
    public Boolean smsSent = false;
    /**
     * Set to true by the delivery receiver only on RESULT_OK, under the same timing as smsSent.
     */
    public Boolean smsDelivered = false;

    // Picks the receiver number whose operator prefix matches the client's phone number
    public String pickSmsNumber(Context context) {
        // A single entry, or a client number that fails the checks below, yields the first entry;
        // e.g. "771111111,731111111" with client number "733456789" returns "731111111".
        String[] nums = ApiUtil.smsReceiver.split(",");
        String fallbackNumber = nums[0];
        if (nums.length == 1) {
            return nums[0];
        } else {
            HashMap<String, String> clnInfo = ApiUtil.getClientInfo(context);
            // trim removes surrounding spaces before the length test, so " 771234567 " still
            // counts as nine characters.
            String user_number = clnInfo.get("client_tel").trim();
            // Only a nine-character value containing a 7 is matched against prefixes; anything
            // else, such as an empty value, goes to the first receiver.
            if (user_number.equals("") || !user_number.contains("7") || user_number.length() != 9) {
                return fallbackNumber;
            }

            // The first two characters pick the operator; four prefixes (77, 71, 73, 70) are
            // searched in list order so the first matching receiver wins, and an unknown prefix or
            // no matching receiver falls through to the first entry.
            String user_prfx = user_number.substring(0, 2);
            if (user_prfx.equals("77")) {
                for (String num : nums) {
                    if (num.substring(0, 2).equals("77")) {
                        return num;
                    }
                }
            }
            if (user_prfx.equals("71")) {
                for (String num : nums) {
                    if (num.substring(0, 2).equals("71")) {
                        return num;
                    }
                }
            }
            if (user_prfx.equals("73")) {
                for (String num : nums) {
                    if (num.substring(0, 2).equals("73")) {
                        return num;
                    }
                }
            }
            if (user_prfx.equals("70")) {
                for (String num : nums) {
                    if (num.substring(0, 2).equals("70")) {
                        return num;
                    }
                }
            }
        }
        return fallbackNumber;
    }

    public void openSmsApp(Context ctx, String msgbody) {
        try {
            // ACTION_SENDTO with an smsto: URI opens a messaging app addressed to the chosen
            // number with the body prefilled; the user still sends it, so smsSent and smsDelivered
            // are not touched.
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
            String num = pickSmsNumber(ctx);
            smsIntent.setData(Uri.parse("smsto:" + Uri.encode(num)));
            smsIntent.putExtra("sms_body", msgbody);
            ctx.startActivity(smsIntent);
        } catch (Exception e) {
            Toast.makeText(ctx, "لا يوجد تطبيق افتراضي للرسايل في جهازك!", Toast.LENGTH_SHORT).show();

        }
    }

    public void send(final Context ctx, String num, String msgbody) {
        // These action strings link each PendingIntent to the receiver registered below with the
        // same IntentFilter.
        String SENT = "SMS_SENT";
        String DELIVERED = "SMS_DELIVERED";

        // SmsManager fires sentPI once the message leaves the device and deliveredPI when the
        // network reports delivery; getResultCode inside each receiver carries that outcome.
        PendingIntent sentPI = PendingIntent.getBroadcast(ctx, 0,
                new Intent(SENT), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(ctx, 0,
                new Intent(DELIVERED), 0);

//---when the SMS has been sent---
        ctx.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                                                         @Override
                                                         public void onReceive(Context context, Intent intent) {
                                                             // Each send registers its own pair of receivers; each one
                                                             // unregisters itself once its single result has come.
                                                             ctx.getApplicationContext().unregisterReceiver(this);
                                                             // Result codes not listed here show no toast and
                                                             // leave smsSent false.
                                                             switch (getResultCode()) {
                                                                 case Activity.RESULT_OK:
                                                                     Toast.makeText(ctx, "تم ارسال الرسالة",
                                                                             Toast.LENGTH_SHORT).show();
                                                                     smsSent = true;
                                                                     break;
                                                                 case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                                                                     Toast.makeText(ctx, "خطأ غير معروف",
                                                                             Toast.LENGTH_SHORT).show();
                                                                     break;
                                                                 case SmsManager.RESULT_ERROR_NO_SERVICE:
                                                                     Toast.makeText(ctx, "لا توجد خدمة",
                                                                             Toast.LENGTH_SHORT).show();
                                                                     break;
                                                                 case SmsManager.RESULT_ERROR_NULL_PDU:
                                                                     Toast.makeText(ctx, "Null PDU",
                                                                             Toast.LENGTH_SHORT).show();
                                                                     break;
                                                                 case SmsManager.RESULT_ERROR_RADIO_OFF:
                                                                     Toast.makeText(ctx, "Radio off",
                                                                             Toast.LENGTH_SHORT).show();
                                                                     break;
                                                             }
                                                         }
                                                     }, new IntentFilter(SENT)
        );

//---when the SMS has been delivered---
        ctx.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                                                         @Override
                                                         public void onReceive(Context context, Intent intent) {
                                                             // Unregisters itself on the first delivery report,
                                                             // like the sent receiver.
                                                             ctx.getApplicationContext().unregisterReceiver(this);
                                                             // RESULT_CANCELED means delivery was not confirmed;
                                                             // other codes show nothing.
                                                             switch (getResultCode()) {
                                                                 case Activity.RESULT_OK:
                                                                     Toast.makeText(ctx, "تم تسليم الرسالة",
                                                                             Toast.LENGTH_SHORT).show();
                                                                     smsDelivered = true;
                                                                     break;
                                                                 case Activity.RESULT_CANCELED:
                                                                     Toast.makeText(ctx, "لم يتم تسليم الرسالة",
                                                                             Toast.LENGTH_SHORT).show();
                                                                     break;
                                                             }
                                                         }
                                                     }, new IntentFilter(DELIVERED)
        );

        // Both receivers are registered before sending, so each result has a listener when it
        // arrives; the number is used as passed, without pickSmsNumber.
        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(num, null, msgbody, sentPI, deliveredPI);
    }
}
