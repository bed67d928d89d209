package com.elberio.ringtone.soundfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A WAV or MP3 file that can be cut without re-encoding: WAV by whole PCM blocks, MP3 by whole
 * MPEG audio frames.
 */
public class SoundFile {

	/**
	 * kbit/s by the header's bitrate index; readMp3 rejects indexes 0 and 15, so every lookup
	 * stays in range.
	 */
	private static final int[] MPEG1_BITRATES = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
	private static final int[] MPEG2_BITRATES = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
	/**
	 * MPEG 2 halves and MPEG 2.5 quarters these in readMp3; index 3 is rejected.
	 */
	private static final int[] MPEG1_SAMPLE_RATES = { 44100, 48000, 32000 };

	private final byte[] bytes;
	private double duration = 0;

	// WAV: the fmt chunk as read, and where the PCM data lies
	private byte[] fmtChunk = null;
	private int byteRate;
	private int blockAlign;
	private int dataOffset;
	private int dataSize;

	// MP3: offset and length of each frame, and its length in seconds
	private final List<int[]> frames = new ArrayList<>();
	/**
	 * Same index as frames: the length in seconds of that frame.
	 */
	private final List<Double> frameSeconds = new ArrayList<>();

	public static boolean isFilenameSupported(String filename) {
		String name = filename.toLowerCase();
		return name.endsWith(".wav") || name.endsWith(".mp3");
	}

	public static SoundFile create(File file) throws IOException {
		if (!isFilenameSupported(file.getName()))
			throw new IOException("Not a wav or mp3 file: " + file);
		SoundFile soundFile = new SoundFile(Files.readAllBytes(file.toPath()));
		// The format follows the extension only, not the content.
		if (file.getName().toLowerCase().endsWith(".wav"))
			soundFile.readWav();
		else
			soundFile.readMp3();
		return soundFile;
	}

	private SoundFile(byte[] bytes) {
		this.bytes = bytes;
	}

	/** The length in seconds. */
	public double getDuration() {
		return duration;
	}

	public boolean isWav() {
		return fmtChunk != null;
	}

	private String chunkId(int pos) {
		return new String(bytes, pos, 4, StandardCharsets.US_ASCII);
	}

	private void readWav() throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		// The length is checked first so the header ids are read inside the array.
		if (bytes.length < 12 || !chunkId(0).equals("RIFF") || !chunkId(8).equals("WAVE"))
			throw new IOException("No RIFF WAVE header");
		int pos = 12;
		while (pos + 8 <= bytes.length) {
			int size = buffer.getInt(pos + 4);
			if (chunkId(pos).equals("fmt ")) {
				fmtChunk = new byte[size];
				System.arraycopy(bytes, pos + 8, fmtChunk, 0, size);
				byteRate = buffer.getInt(pos + 16);
				blockAlign = buffer.getShort(pos + 20);
			} else if (chunkId(pos).equals("data")) {
				dataOffset = pos + 8;
				// Clipped to the bytes present, for a truncated file.
				dataSize = Math.min(size, bytes.length - dataOffset);
				break;
			}
			// Chunks are padded to even length: a 5-byte chunk moves pos on by 14.
			pos += 8 + size + (size & 1);
		}
		if (fmtChunk == null || dataOffset == 0 || byteRate <= 0 || blockAlign <= 0)
			throw new IOException("No fmt or data chunk");
		// 160000 bytes at 16000 bytes a second give 10 s.
		duration = dataSize / (double) byteRate;
	}

	private void readMp3() throws IOException {
		int pos = 0;
		// An ID3v2 tag: 10 header bytes, a syncsafe size, and 10 more when a footer is flagged
		if (bytes.length >= 10 && bytes[0] == 'I' && bytes[1] == 'D' && bytes[2] == '3') {
			// Syncsafe: 7 bits a byte; size bytes 0, 0, 0, 20 give 20, so frames are looked for
			// from byte 30.
			int size = (bytes[6] & 0x7f) << 21 | (bytes[7] & 0x7f) << 14 | (bytes[8] & 0x7f) << 7 | (bytes[9] & 0x7f);
			pos = 10 + size + ((bytes[5] & 0x10) != 0 ? 10 : 0);
		}
		while (pos + 4 <= bytes.length) {
			int header = ByteBuffer.wrap(bytes, pos, 4).getInt();
			int version = (header >> 19) & 3; // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
			int layer = (header >> 17) & 3; // 1: Layer III
			int bitrateIndex = (header >> 12) & 15;
			int sampleRateIndex = (header >> 10) & 3;
			// 11 sync bits, a version other than the reserved 1, and Layer III only.
			boolean isFrame = (header & 0xffe00000) == 0xffe00000 && version != 1 && layer == 1
					&& bitrateIndex != 0 && bitrateIndex != 15 && sampleRateIndex != 3;
			if (!isFrame) {
				// Bytes before the first frame are skipped; after it, anything else ends the audio
				if (!frames.isEmpty())
					break;
				pos++;
				continue;
			}
			boolean isMpeg1 = version == 3;
			int bitrate = (isMpeg1 ? MPEG1_BITRATES : MPEG2_BITRATES)[bitrateIndex] * 1000;
			int sampleRate = MPEG1_SAMPLE_RATES[sampleRateIndex] >> (isMpeg1 ? 0 : version == 2 ? 1 : 2);
			int samples = isMpeg1 ? 1152 : 576;
			// Bytes per frame, padding added: 1152 / 8 * 128000 / 44100 is 417 in integer
			// arithmetic.
			int length = samples / 8 * bitrate / sampleRate + ((header >> 9) & 1);
			// A cut-off last frame is dropped.
			if (pos + length > bytes.length)
				break;
			frames.add(new int[]{ pos, length });
			frameSeconds.add(samples / (double) sampleRate);
			duration += samples / (double) sampleRate;
			pos += length;
		}
		if (frames.isEmpty())
			throw new IOException("No MPEG audio frames");
	}

	/**
	 * Writes the part from start to end (seconds) into out: for WAV the whole blocks in it under a
	 * new header, for MP3 the frames that begin in it.
	 */
	public void writeFile(File out, double start, double end) throws IOException {
		try (OutputStream stream = new FileOutputStream(out)) {
			if (isWav()) {
				// Rounded down to whole blocks so no sample is split: 2 s at 16000 bytes/s, block
				// 2, gives 32000.
				int from = (int) (start * byteRate) / blockAlign * blockAlign;
				int to = Math.min((int) (end * byteRate) / blockAlign * blockAlign, dataSize);
				// 20 bytes: RIFF id and size, WAVE, fmt id and size; then the fmt body and 8 for
				// the data header.
				ByteBuffer header = ByteBuffer.allocate(20 + fmtChunk.length + 8).order(ByteOrder.LITTLE_ENDIAN);
				// The RIFF size counts everything after its own 8 bytes: with a 16-byte fmt body
				// and 56000 data bytes, 36 + 56000.
				header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(20 + fmtChunk.length + to - from)
						.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(fmtChunk.length).put(fmtChunk)
						.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(to - from);
				stream.write(header.array());
				stream.write(bytes, dataOffset + from, to - from);
			} else {
				double time = 0;
				for (int i = 0; i < frames.size(); i++) {
					// A frame is kept when it begins in [start, end); it may run past end.
					if (time >= start && time < end)
						stream.write(bytes, frames.get(i)[0], frames.get(i)[1]);
					time += frameSeconds.get(i);
				}
			}
		}
	}
}
