/*
 * Calls the contacts, clipboard, memory and raw audio classes as the engine would, then compares
 * the lines LuaRecord kept with the expected return values. Contacts come from ContactsProvider,
 * registered under the contacts authority. Recording reads from a Robolectric audio source, and
 * playback is caught by an AudioTrack listener.
 */
package com.lanveria.engine.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** Contacts, clipboard and memory; raw audio recording and playing. */
public class DataAudioTest extends EngineTestCase {

	@Test
	public void contactsClipboardAndMemoryReachLua() throws Exception {
		ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// Phones are passed as (type, number) pairs, so Ann gets two rows, Bob one work row and
		// Cid one fax-work row.
		contacts.add("1", "Ann", 11, Phone.TYPE_MOBILE, "5550001", Phone.TYPE_HOME, "5550002");
		contacts.add("2", "Bob", 22, Phone.TYPE_WORK, "5550003");
		contacts.add("3", "Cid", 33, Phone.TYPE_FAX_WORK, "5550004");
		engine(ContactsImpl.class, "getCount");
		engine(ContactsImpl.class, "read", -2, 5, 0);
		engine(ContactsImpl.class, "search", "0003");
		engine(ClipboardImpl.class, "setString", "room 42");
		engine(ClipboardImpl.class, "getString");
		// In the expected read, Bob's work phone appears as workNumber and Cid's fax-work phone
		// lands in otherNumber. Timestamps 22.0 and 33.0 are the contacts' update times, while
		// search reports 7.0, the last_time_contacted value every phone row gets.
		assertEquals(Arrays.asList("return ContactsImpl.getCount() = 3",
				"return ContactsImpl.read(-2, 5, 0) = [{id=2, name=Bob, timestamp=22.0, mobileNumber=null, homeNumber=null,"
						+ " workNumber=5550003, otherNumber=null}, {id=3, name=Cid, timestamp=33.0, mobileNumber=null,"
						+ " homeNumber=null, workNumber=null, otherNumber=5550004}]",
				"return ContactsImpl.search(0003) = [{id=2, name=Bob, timestamp=7.0, mobileNumber=null, homeNumber=null,"
						+ " workNumber=5550003, otherNumber=null}]",
				"return ClipboardImpl.getString() = room 42"), lua("return"));
		MemoryInfoImpl memory = (MemoryInfoImpl) engine(MemoryInfoImpl.class, "getMemoryInfo");
		assertEquals(Runtime.getRuntime().maxMemory(), memory.maxMemory);
		// Total memory depends on the host, so only the start of the line is matched.
		assertTrue(lua("return MemoryInfoImpl.getMemoryInfo() = {totalMem=").size() == 1);
	}

	@Test
	public void recordedSoundReachesLuaAndWrittenSoundIsPlayed() throws Exception {
		// Every read fills 4 bytes with 9 and reports 4 bytes read.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				Arrays.fill(data, offset, offset + 4, (byte) 9);
				return 4;
			}
		});
		engine(RawAudioRecorder.class, "start", 8000, 1, 8, 20);
		engine(RawAudioRecorder.class, "readBytes");
		engine(RawAudioRecorder.class, "pause");
		engine(RawAudioRecorder.class, "resume");
		engine(RawAudioRecorder.class, "stop");
		engine(RawAudioRecorder.class, "readBytes");
		// After start, the first readBytes gives a 20-byte array, matching the last start
		// argument; after stop it gives null.
		assertEquals(Arrays.asList("return RawAudioRecorder.start(8000, 1, 8, 20) = true",
				"return RawAudioRecorder.readBytes() = byte[20]", "return RawAudioRecorder.readBytes() = null"), lua("return"));

		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = new ShadowAudioTrack.OnAudioDataWrittenListener() {
			@Override
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				played.write(data, 0, data.length);
			}
		};
		// ShadowAudioTrack keeps its listeners in static state, so this one is removed below
		// before the test ends.
		ShadowAudioTrack.addAudioDataListener(listener);
		RawAudioPlayer.AudioPlayerParam player = (RawAudioPlayer.AudioPlayerParam) engine(RawAudioPlayer.class, "create");
		engine(RawAudioPlayer.class, "start", player, 8000, 1, 8, 4000);
		engine(RawAudioPlayer.class, "write", player, new byte[] {1, 2, 3});
		engine(RawAudioPlayer.class, "stop", player, true);
		ShadowAudioTrack.removeAudioDataListener(listener);
		// The three bytes written before stop(player, true) all reach the track, in order.
		assertEquals("[1, 2, 3]", Arrays.toString(played.toByteArray()));
		assertEquals("return RawAudioPlayer.start(AudioPlayerParam, 8000, 1, 8, 4000) = true", lua("return RawAudioPlayer.start").get(0));
	}
}
