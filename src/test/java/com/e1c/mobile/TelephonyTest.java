/*
 * Tests TelephonyToolsImpl's SMS and call paths with an App activity and the SMS service from
 * Device.setUp. For a background send, the test answers each message's SENT intent as the SMS
 * service would, and records the number each send goes to. Sends with UI and calls are checked as
 * activities started for other apps. Incoming SMS is built as raw PDUs and broadcast, and the
 * native side's view is read from NativeCore's log.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class TelephonyTest {
	App app;

	@Before
	public void setUp() {
		NativeCore.reset();
		Device.setUp();
		app = Robolectric.buildActivity(App.class).setup().get();
	}

	@Test
	public void smsChainSendsOnceToEachNumberInOrder() {
		new TelephonyToolsImpl(1);
		TelephonyToolsImpl.sendMessage(new String[] {"+100", "+200", "+300", "+400"}, "hi", null, false);
		List<String> sentTo = new ArrayList<String>();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Each round reads the latest send; one without SENT intents ends the loop, and six rounds
		// cap a chain that would go on.
		for (int i = 0; i < 6; i++) {
			ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
			sentTo.add(sent.getDestinationAddress());
			List<PendingIntent> sentIntents = sent.getSentIntents();
			if (sentIntents == null) break;
			// the network took the last part: the SMS service answers through the SENT intent
			Intent sentIntent = shadowOf(sentIntents.get(sentIntents.size() - 1)).getSavedIntent();
			// RESULT_OK is the result code of a successful send.
			app.sendOrderedBroadcast(sentIntent, null, null, null, Activity.RESULT_OK, null, null);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("[+100, +200, +300, +400]", sentTo.toString());
	}

	@Test
	public void messagesWithUiAndCallsGoToOtherApps() throws Exception {
		TelephonyToolsImpl.sendMessage(new String[] {"+100", "+200"}, "hi", null, true);
		// The send intent itself travels in EXTRA_INTENT of the intent that was started.
		Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, send.getAction());
		// Several numbers share one smsto: URI, separated by semicolons.
		assertEquals("smsto:+100;+200", send.getDataString());
		assertEquals("hi", send.getStringExtra("sms_body"));

		File photo = File.createTempFile("photo", ".png");
		// Attachments come as path and MIME type pairs; the second path doesn't exist and is left
		// out of EXTRA_STREAM.
		TelephonyToolsImpl.sendMessage(new String[] {"+100"}, "look", new String[] {photo.getPath(), "image/png", "/no/such.png", "image/png"}, true);
		send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// With attachments, the action becomes ACTION_SEND_MULTIPLE and the number moves to the
		// "address" extra.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("[" + Uri.fromFile(photo) + "]", send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).toString());
		assertEquals("+100", send.getStringExtra("address"));

		TelephonyToolsImpl.dialNumber("+100", false);
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+100", dial.getDataString());
		// true chooses ACTION_CALL, which places the call, over ACTION_DIAL, which only opens the
		// dialler.
		TelephonyToolsImpl.dialNumber("+100", true);
		assertEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());
	}

	/** A GSM SMS-DELIVER PDU with 7-bit text (letters, digits and spaces only) from an international number. */
	static byte[] pdu(String from, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0); // no service centre
		// First octet: message type SMS-DELIVER, with the more-messages-to-send bit set.
		out.write(0x04);
		// The address length counts digits, not octets.
		out.write(from.length());
		// Type of address 0x91 means an international number, which the receiver reports with a
		// leading +.
		out.write(0x91);
		// An odd digit count is padded with F to fill the last octet.
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2)
			out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		out.write(0); // protocol
		out.write(0); // 7-bit alphabet
		// The seven-octet service centre time stamp.
		out.writeBytes(new byte[] {0x62, 0x21, 0x21, 0x21, 0x00, 0x00, 0x00});
		// The user data length counts septets, one per character.
		out.write(text.length());
		int bits = 0, acc = 0;
		for (char c : text.toCharArray()) {
			// Packs each character's 7 bits after the bits already waiting, low bits first. For
			// example, 'H' (0x48) leaves 7 bits, and 'e' (0x65) shifted by 7 completes the byte
			// 0xC8, leaving 6 bits.
			acc |= (c & 0x7f) << bits;
			bits += 7;
			while (bits >= 8) {
				out.write(acc & 0xff);
				acc >>= 8;
				bits -= 8;
			}
		}
		// Leftover bits go out as one last, zero-padded octet.
		if (bits > 0) out.write(acc);
		return out.toByteArray();
	}

	@Test
	public void receivedSmsReachesNativeWhileRegistered() {
		// The handle 5 given here comes back as the first argument of NativeOnSmsReceive.
		TelephonyToolsImpl tools = new TelephonyToolsImpl(5);
		Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] {pdu("4915", "Hello "), pdu("4915", "world")});
		app.sendBroadcast(received);
		shadowOf(Looper.getMainLooper()).idle();
		NativeCore.Call call = NativeCore.last("NativeOnSmsReceive");
		// The two PDUs from one sender arrive as one body, "Hello " + "world", with the + added to
		// the number.
		assertEquals("NativeOnSmsReceive(5, +4915, Hello world)", call.toString());

		TelephonyToolsImpl.cleanUp();
		app.sendBroadcast(received);
		shadowOf(Looper.getMainLooper()).idle();
		// After cleanUp, the second broadcast reaches no native code, so the count stays 1.
		assertEquals(1, NativeCore.calls("NativeOnSmsReceive").size());
	}

	@Test
	public void binaryDataBecomesAnExchangeFile() throws Exception {
		// Maps png to image/png so the created file can take that extension.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
		String path = TelephonyToolsImpl.createFileFromBinaryData(new byte[] {1, 2, 3}, "image/png");
		File file = new File(path);
		// The file is created directly in the exchange directory.
		assertEquals(new File(Utils.getExchangeDirectory()), file.getParentFile());
		assertTrue(path, path.endsWith(".png"));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
	}
}
