/*
 * Parses a Mach-O file, fat or single-architecture, to find one named section inside one named
 * segment and report its absolute file offset and size. readEntries reads the top header at the
 * file start; for a fat file it reads each architecture header and calls findSection on that
 * slice's offset. findSection reads the mach header, steps through load commands and section
 * headers with the typed readers, and leaves the channel at the found section. All readers are
 * handed the one FileChannel, and readFields consumes from its current position, so each step
 * depends on where the previous one left it. Static helpers decode numbers and strings from a
 * channel, name CPU types, hex-encode hashes and wrap a section in a bounded stream.
 */
package com.ibm.mfp.server.authenticity.tool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

public class MachOReader {

	static final long FAT_MAGIC = 0xCAFEBABEL;
	/**
	 * The 64-bit Mach-O magic 0xFEEDFACF as it reads when a little-endian header's bytes are taken
	 * in big-endian order; MH_MAGIC mirrors 0xFEEDFACE the same way.
	 */
	static final long MH_MAGIC_64 = 0xCFFAEDFEL;
	static final long MH_MAGIC = 0xCEFAEDFEL;
	static final int HEADER_SIZE_64 = 64;

	static final int CPU_TYPE_ANY = 0;

	static final long CPU_TYPE_X86_64 = 0x1000007L;
	static final int CPU_SUBTYPE_NONE = 0;

	// Command types
	static final int LC_SEGMENT_64 = 0x19;

	/**
	 * Its position is the cursor all parsing advances; the methods below reposition it explicitly.
	 */
	private FileChannel channel = null;
	
	private RandomAccessFile file;

	public MachOReader(File file) {
		try {
			this.file = new RandomAccessFile(file, "");
			this.channel = this.file.getChannel();

		} catch (FileNotFoundException e) {
			throw new RuntimeException(STRINGS[33] + file);
		}
	}

	/**
	 * Close opened file channel.
	 */
	public void close() throws IOException {
		channel.close();
	}

	/**
	 * Locates the wanted section in the Mach-O file, once per architecture
	 * when the file is a fat binary.
	 */
	public LinkedList readEntries() throws IOException {
		// A new RandomAccessFile channel starts at position 0, so this reads the top-level header.
		FatHeaderReader header = new FatHeaderReader(channel);

		LinkedList result = new LinkedList<>();

		boolean is64;
		long offset = 0;

		if (header.field(STRINGS[27]).getValue() == FAT_MAGIC) {
			long archCount = header.field(STRINGS[26]).getValue();
			for (int i = 0; i < archCount; i++) {
				ArchHeaderReader arch = new ArchHeaderReader(channel);
				offset = arch.field(STRINGS[25]).getValue();
				// Position just after this architecture header; findSection moves the channel into
				// the slice, and restoring cur at the loop end lets the next ArchHeaderReader read
				// the following header.
				long cur = channel.position();

				long cpuType = arch.field(STRINGS[23]).getValue();

				if (cpuType == CPU_TYPE_ARM64 || arch.field(STRINGS[24]).getValue() == CPU_TYPE_X86_64) {
					is64 = true;
				} else {
					is64 = false;
				}

				List section = findSection(offset, is64);

				// A slice without the wanted section adds null, so the list keeps one entry per
				// architecture in header order.
				result.add(section);

				channel.position(cur);
			}
			
			return result;
		} else if (header.field(STRINGS[22]).getValue() == MH_MAGIC_64) {
			is64 = true;
		} else {
			is64 = false;
		}

		result.add(findSection(offset, is64));

		return result;

	}

	private List findSection(long offset, boolean is64) throws IOException {
		channel.position(offset);

		// cur is the slice start, used later to turn the section offset into an absolute file
		// position.
		long cur = channel.position();

		TypedFieldReader cmdReader;
		if (is64) {
			cmdReader = new Header64Reader(channel);
		} else {
			cmdReader = new Header32Reader(channel);
		}

		// Taken as the number of load commands to walk; each pass of the loop consumes one
		// command.
		long amount = cmdReader.field(STRINGS[8]).getValue();

		while (amount > 0) {

			if (is64) {
				cmdReader = new Segment64Reader(channel);
			} else {
				cmdReader = new Segment32Reader(channel);
			}

			long cmd = cmdReader.field(STRINGS[0]).getValue();

			long segSize = cmdReader.field(STRINGS[2]).getValue();
			long expectedCmd;
			if (is64) {
				expectedCmd = LC_SEGMENT_64;
			} else {
				expectedCmd = 1;
			}

			if (cmd == expectedCmd) {

				String sectname = cmdReader.field(STRINGS[1]).toString();

				if (!sectname.trim().equals(STRINGS[7])) {
					// The reader has already consumed size() bytes of this command, so only the
					// remainder is skipped; a command size of 232 with a reader size of 72 moves
					// the channel 160 bytes on.
					channel.position(channel.position() + segSize
							- cmdReader.size());
					amount--;
					// amount was already decremented, so continue skips the decrement at the loop
					// bottom.
					continue;
				}

				long fileoff = cmdReader.field(STRINGS[10]).getValue();
				long nsects = cmdReader.field(STRINGS[9]).getValue();

				// the section headers follow the segment command
				channel.position(cmdReader.getOffset() + cmdReader.size());

				// Only the segment matched by name is searched; reaching it ends the whole search
				// with either a section or null.
				while (nsects > 0) {

					TypedFieldReader sectionReader;
					if (is64) {
						sectionReader = new Section64Reader(channel);
					} else {
						sectionReader = new Section32Reader(channel);
					}

					nsects--;

					TypedField sectName = sectionReader.field(STRINGS[6]);
					if (!sectName.toString().trim().equals(STRINGS[5])) {
						// go to the next section header: past this one's 16-byte name and the rest of it
						if (is64) {
							// The jump totals 80 bytes for a 64-bit section header and 68 for a
							// 32-bit one, measured from where this header began.
							channel.position(sectionReader.getOffset() + 16 + 16 + 12 * 4);
						} else {
							channel.position(sectionReader.getOffset() + 16 + 16 + 9 * 4);
						}
						continue;
					}

					TypedField sectOffset = sectionReader.field(STRINGS[4]);
					long offsetVal = sectOffset.getValue();
					long sizeVal = sectionReader.field(STRINGS[3]).getValue();

					// With cur 16384, offsetVal 8192 and fileoff 4096, off is 16384 + 8192 - 4096
					// = 20480.
					long off = cur + offsetVal - fileoff;
					// Leaves the channel at the section start so a caller can read it without
					// seeking.
					channel.position(off);

					LinkedList sectionInfo = new LinkedList<Long>();
					sectionInfo.add(off);
					sectionInfo.add(sizeVal);

					return sectionInfo;

				}

				// Reached when the matching segment has no section with the wanted name, including
				// when nsects is 0.
				return null;
			} else {
				channel.position(channel.position() + segSize - cmdReader.size());
			}

			amount--;
		}

		// No segment command matched by name within the load-command count.
		return null;

	}

	public static String archName(int archId) {
		switch (archId) {
		case CPU_TYPE_ARM:
			return STRINGS[30];
		case CPU_TYPE_X86:
			return STRINGS[29];
		case CPU_TYPE_ARM64:
			return STRINGS[31];
		}
		return STRINGS[28];
	}

	/**
	 * ARM subtypes 0, 5 to 9, 11 and 12 and ARM64 subtype 0 have their own labels; any other type
	 * or subtype falls to the label at index 18.
	 */
	public static String describeCpu(int cpuType, int cpuSubType) {
		switch (cpuType) {
		case CPU_TYPE_ARM:
			switch (cpuSubType) {
			case CPU_SUBTYPE_NONE:
				return STRINGS[16];
			case 5:
				return STRINGS[21];
			case 6:
				return STRINGS[13];
			case 7:
				return STRINGS[15];
			case 8:
				return STRINGS[14];
			case 9:
				return STRINGS[19];
			case 11:
				return STRINGS[17];
			case 12:
				return STRINGS[20];
			}
			break;

		case CPU_TYPE_ARM64:
			switch (cpuSubType) {
			case CPU_SUBTYPE_NONE:
				return STRINGS[12];
			}
			break;
		}

		return STRINGS[18];
	}
	
	public static InputStream openSection(FileChannel channel, long offset, long size) throws IOException {
		channel.position(offset);
		
		// The stream reads from the channel's current position and advances it, so other reads on
		// the same channel between stream reads change what it returns.
		InputStream original = Channels.newInputStream(channel);
		
		InputStream limitInputStream = new LimitedInputStream(
				original, size);
		
		return limitInputStream;
	}
	
	public FileChannel getChannel() {
		return this.channel;
	}

	static final String EMPTY_TEXT_A = "";
	static final int LOAD_INDEX_5 = 5;
	static final int LOAD_INDEX_6 = 6;
	static final int LOAD_INDEX_7 = 7;
	static final int LOAD_INDEX_8 = 8;
	static final int LOAD_INDEX_9 = 9;
	static final int LOAD_INDEX_10 = 10;
	static final int LOAD_INDEX_11 = 11;
	static final int LOAD_INDEX_12 = 12;
	static final int FIELD_INDEX_0 = 0;
	static final int FIELD_INDEX_3 = 3;
	static final int FIELD_INDEX_1 = 1;
	static final int FIELD_INDEX_7 = 7;
	static final int FIELD_INDEX_8 = 8;
	static final int FIELD_INDEX_6 = 6;
	static final int FIELD_INDEX_9 = 9;
	static final int FIELD_INDEX_4 = 4;
	/**
	 * Kept as int so they can be case labels in archName and describeCpu; CPU_TYPE_X86_64 is a
	 * long and only compared with ==.
	 */
	static final int CPU_TYPE_X86 = 0x7;
	static final int CPU_TYPE_ARM = 0xc;
	static final int CPU_TYPE_ARM64 = 0x100000c;
	static final int SIZE_INDEX_8 = 8;
	static final int SIZE_INDEX_12 = 12;
	static final int SIZE_INDEX_10 = 10;
	static final int SIZE_INDEX_12B = 12;
	static final int SIZE_INDEX_8B = 8;
	static final String EMPTY_TEXT_B = "";
	/**
	 * Field names, section and segment names, labels, the charset name and the error message are
	 * read from this table by fixed index.
	 */
	private static final String[] STRINGS;

	// The string table is kept XOR-encoded and decoded once when the class loads.
	static {
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "" };
		String[] result = new String[34];
		for (int index = 0; index < encoded.length; index++) {
			char[] stringChars = encoded[index].toCharArray();
			int count = 0;
			do {
				int key;
				// The key cycles through five values by character position, so characters 0, 5 and
				// 10 share a key.
				switch (count % 5) {
				case 0:
					key = 42;
					break;
				case 1:
					key = 125;
					break;
				case 2:
					key = 112;
					break;
				case 3:
					key = 90;
					break;
				default:
					key = 66;
					break;
				}
				stringChars[count] = (char) (stringChars[count] ^ key);
				count++;
			} while (count < stringChars.length);
			result[index] = new String(stringChars).intern();
		}
		STRINGS = result;
	}

	public static String toHex(byte[] hash) {

		BigInteger bi = new BigInteger(1, hash);
		String result = bi.toString(16);
		// toString(16) drops leading zero digits, and n counts them: a 32-byte hash starting with
		// byte 0x0a gives 63 digits, so n is 1. An empty array gives "0" and n of -1, so "0" is
		// returned.
		int n = hash.length * 2 - result.length();
		if (n > 0) {
			return String.format(STRINGS[11] + n + "", 0) + result;
		} else {
			return result;
		}
	}
	
	public static String readString(FileChannel channel, int size) throws IOException {
		
		ByteBuffer bb = ByteBuffer.allocate(size);
		
		Charset charset = Charset.forName(STRINGS[32]);
		
		// One read fills at most size bytes; flip limits decoding to what was read, so a short
		// read yields a shorter string.
		channel.read(bb);
		bb.flip();
		
		return charset.decode(bb).toString();
	}
	
	public static long[] readUnsignedInts(FileChannel channel, int length) throws IOException {
		return readNumbers(channel, length, false, true);
	}
	
	public static long[] readLongs(FileChannel channel, int length) throws IOException {
		return readNumbers(channel, length, true, true);
	}
	
	public static long[] readLittleEndianInts(FileChannel channel, int length) throws IOException {
		return readNumbers(channel, length, false, false);
	}
	
	public static long[] readLittleEndianLongs(FileChannel channel, int length) throws IOException {
		return readNumbers(channel, length, true, false);
	}
	
	/**
	 * Reads length values one at a time from the current position, 8 bytes each when isLong and 4
	 * otherwise; readUnsignedInts and readLongs pass big-endian, the two LittleEndian wrappers
	 * little-endian.
	 */
	public static long[] readNumbers(FileChannel channel, int length, boolean isLong, boolean isBigEndian) throws IOException {
		long[] result = new long[length];

		for(int i = 0; i < length; i++) {
			ByteBuffer bb = ByteBuffer.allocate(isLong ? 8 : 4);
			channel.read(bb);
			// rewind rather than flip, so all 4 or 8 bytes are decoded whatever the read filled;
			// the order set afterwards still applies because only the get calls use it.
			bb.rewind();
			
			if (!isBigEndian) {
				bb.order(ByteOrder.LITTLE_ENDIAN);
			}
			
			long val;
			
			if (!isLong) {
				// The mask keeps 32-bit values unsigned: bytes FF FF FF FE give 4294967294, not
				// -2, while 64-bit values stay signed.
				val = bb.getInt() & 0xffffffffL;
			} else {
				val = bb.getLong();
			}
			
			result[i]  = val;
		}
		
		return result;
	}
	
	/**
	 * Reads the reader's whole size() in one call, records the start position on the reader, then
	 * lets each field consume its bytes from the buffer in iteration order.
	 */
	public static long readFields(FileChannel channel, TypedFieldReader fieldReader) throws IOException {
		long position = channel.position();
		int size = fieldReader.size();
		
		ByteBuffer bb = ByteBuffer.allocate(size);
		channel.read(bb);
		bb.flip();
		
		fieldReader.setPosition(position);
		
		for(TypedField p : fieldReader) {
			p.readFrom(bb);
		}
		
		// Returns the requested size, not the byte count the read call returned.
		return size;
	}

}
